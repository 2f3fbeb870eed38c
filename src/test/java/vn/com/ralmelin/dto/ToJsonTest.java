/*
 * Checks that toJson of PostInfo and of UserInfo writes exactly the listed top-level keys, so the
 * link set on each object stays out of the JSON.
 */
package vn.com.ralmelin.dto;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;

public class ToJsonTest {

	@Test
	public void writesTheDocumentedKeysOnly() {
		PostInfo post = new PostInfo();
		post.setLinkPost("https://www.facebook.com/cocacola/posts/1001");
		post.setLikes(new HashMap<String, String>());
		post.setShares(new HashMap<String, String>());
		post.setComments(new HashMap<String, String>());
		// Comparing key sets rather than whole strings lets the check pass whatever order the keys
		// are written in.
		assertEquals(new HashSet<String>(Arrays.asList("like", "share", "comment")),
				new JSONObject(post.toJson()).keySet());

		UserInfo user = new UserInfo();
		user.setLinkUsers("https://www.facebook.com/sample.owner1");
		// Only the key names are checked, so empty maps and a one-field info object are enough.
		user.setInfo(new JSONObject().put("id", "1"));
		user.setLikes(new HashMap<String, JSONObject>());
		user.setInFollowers(new HashMap<String, JSONObject>());
		user.setOutFollowers(new HashMap<String, JSONObject>());
		assertEquals(new HashSet<String>(Arrays.asList("info", "likes", "followers_in", "followers_out")),
				new JSONObject(user.toJson()).keySet());
	}
}
