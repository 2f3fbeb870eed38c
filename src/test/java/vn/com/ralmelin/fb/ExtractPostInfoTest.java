package vn.com.ralmelin.fb;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import vn.com.ralmelin.StandIn;
import vn.com.ralmelin.dto.PostInfo;

public class ExtractPostInfoTest {

	private static ExtractPostInfo extract;

	@BeforeClass
	public static void logIn() throws Exception {
		StandIn.start();
		extract = new ExtractPostInfo();
	}

	/**
	 * Compares only the user ids that were found and ignores the profile links they map to.
	 */
	private static void assertUsers(Map<String, String> found, String... users) {
		assertEquals(new HashSet<String>(Arrays.asList(users)), found.keySet());
	}

	@Test
	public void readsLikesSharesAndCommentsOfEachLinkForm() {
		PostInfo post = extract.getPostInfo("https://www.facebook.com/cocacola/posts/1001");
		assertEquals(35, post.getLikes().size());
		assertEquals("https://www.facebook.com/fan34?fref=pb", post.getLikes().get("fan34"));
		// A numeric id is keyed by the number alone, and its link takes the profile.php form.
		assertEquals("https://www.facebook.com/profile.php?id=100004321&fref=pb", post.getLikes().get("100004321"));
		assertUsers(post.getShares(), "fan01", "fan02", "100004321");
		assertEquals(12, post.getComments().size());
		assertEquals("https://www.facebook.com/fan11?fref=pb", post.getComments().get("fan11"));
		assertEquals(25, extract.getPostInfo("https://www.facebook.com/cocacola/posts/1008").getComments().size());

		post = extract.getPostInfo("https://www.facebook.com/video.php?v=1002");
		assertUsers(post.getLikes(), "fan03");
		assertUsers(post.getShares(), "fan01", "fan02", "fan03", "fan04", "fan05", "fan06", "fan07", "fan08", "fan09",
				"fan10", "fan11", "100004321");
		assertUsers(post.getComments(), "fan05");

		// The album set here and the gm group set in the next case are the two photo.php forms.
		post = extract.getPostInfo("https://www.facebook.com/photo.php?fbid=1003&set=a.10.20.30&type=3");
		assertUsers(post.getLikes(), "fan06", "fan07");
		assertUsers(post.getComments(), "fan08");

		post = extract.getPostInfo("https://www.facebook.com/photo.php?fbid=1004&set=gm.2004&type=3");
		assertUsers(post.getLikes(), "fan09");
		assertUsers(post.getShares(), "fan10");
		assertUsers(post.getComments(), "fan11");

		post = extract.getPostInfo("https://www.facebook.com/groups/samplegroup/permalink/1005/");
		assertUsers(post.getLikes(), "fan13");
		assertUsers(post.getComments(), "fan14", "fan15");

		post = extract.getPostInfo("https://www.facebook.com/cocacola/photos/a.10.20.30/1006/?type=3");
		assertUsers(post.getLikes(), "fan16");
		assertUsers(post.getComments(), "fan17");

		post = extract.getPostInfo("https://www.facebook.com/permalink.php?story_fbid=1007&id=40796308305");
		assertUsers(post.getLikes(), "fan18");
		assertUsers(post.getShares(), "fan19");
		assertUsers(post.getComments(), "fan20");

		// A link that is no post gives three empty maps. The exact string also fixes the key
		// order: like, share, comment.
		assertEquals("{\"like\":{},\"share\":{},\"comment\":{}}",
				extract.getPostInfo("https://www.facebook.com/cocacola").toJson());
	}

	@Test
	public void writesOneLineAPost() throws Exception {
		// A story_fbid link without an id still yields post 1007's sharer fan19. The page link
		// yields a line with empty maps.
		extract.writeJsonFiles(extract.getPostInfo(Arrays.asList("https://www.facebook.com/permalink.php?story_fbid=1007",
				"https://www.facebook.com/cocacola")));
		List<String> lines = Files.readAllLines(Paths.get(StandIn.config("file_post_info")));
		// There is one line per post, in input order.
		assertEquals(2, lines.size());
		assertEquals("https://www.facebook.com/fan19?fref=pb",
				new JSONObject(lines.get(0)).getJSONObject("share").getString("fan19"));
		assertEquals(0, new JSONObject(lines.get(1)).getJSONObject("like").length());
	}
}
