/*
 * Holds one user record: a link, a details object, and three maps from string to JSONObject for
 * likes and for incoming and outgoing followers. The fields are set through setters and serialized
 * by toJson.
 */
package vn.com.ralmelin.dto;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private String linkUsers;
	
	private JSONObject info;

	private Map<String, JSONObject> likes;

	private Map<String, JSONObject> inFollowers;

	private Map<String, JSONObject> outFollowers;

	/**
	 * Writes info, likes, followers_in and followers_out, and leaves linkUsers out. JSONObject
	 * turns each map into a nested object, and a null field drops its key.
	 */
	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("info", info);
		json.put("likes", likes);
		json.put("followers_in", inFollowers);
		json.put("followers_out", outFollowers);
		return json.toString();
	}

	public String getLinkUsers() {
		return linkUsers;
	}

	public void setLinkUsers(String linkUsers) {
		this.linkUsers = linkUsers;
	}

	public JSONObject getInfo() {
		return info;
	}

	public void setInfo(JSONObject info) {
		this.info = info;
	}

	public Map<String, JSONObject> getLikes() {
		return likes;
	}

	public void setLikes(Map<String, JSONObject> likes) {
		this.likes = likes;
	}

	public Map<String, JSONObject> getInFollowers() {
		return inFollowers;
	}

	public void setInFollowers(Map<String, JSONObject> inFollowers) {
		this.inFollowers = inFollowers;
	}

	public Map<String, JSONObject> getOutFollowers() {
		return outFollowers;
	}

	public void setOutFollowers(Map<String, JSONObject> outFollowers) {
		this.outFollowers = outFollowers;
	}

}
