package vn.com.ralmelin.dto;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostInfo {

	private String linkPost;

	private Map<String, String> likes;

	private Map<String, String> shares;

	private Map<String, String> commenst;

	/**
	 * Only the three maps are written, under the singular keys "like", "share" and "comment"; the
	 * post link is not serialized.
	 */
	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("like", likes);
		json.put("share", shares);
		json.put("comment", commenst);
		return json.toString();
	}

	public String getLinkPost() {
		return linkPost;
	}

	public void setLinkPost(String linkPost) {
		this.linkPost = linkPost;
	}

	public Map<String, String> getLikes() {
		return likes;
	}

	public void setLikes(Map<String, String> likes) {
		this.likes = likes;
	}

	public Map<String, String> getShares() {
		return shares;
	}

	public void setShares(Map<String, String> shares) {
		this.shares = shares;
	}

	/**
	 * The getter and setter keep the field's spelling, so bean-style callers must use "commenst".
	 */
	public Map<String, String> getCommenst() {
		return commenst;
	}

	public void setCommenst(Map<String, String> commenst) {
		this.commenst = commenst;
	}

}
