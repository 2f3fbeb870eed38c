/*
 * Holds one post record: a link plus three string-to-string maps for likes, shares and comments,
 * filled through setters and turned into one JSON line by toJson.
 */
package vn.com.ralmelin.dto;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostInfo {

	private String linkPost;

	private Map<String, String> likes;

	private Map<String, String> shares;

	private Map<String, String> comments;

	/**
	 * Keys are like, share and comment, and the link is left out. A null map drops its key,
	 * because JSONObject.put with a null value removes the key.
	 */
	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("like", likes);
		json.put("share", shares);
		json.put("comment", comments);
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

	public Map<String, String> getComments() {
		return comments;
	}

	public void setComments(Map<String, String> comments) {
		this.comments = comments;
	}

}
