package vn.com.ralmelin.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import vn.com.ralmelin.StandIn;

public class ExtractFriendInfoTest {

	private static ExtractFriendInfo extract;

	@BeforeClass
	public static void logIn() throws Exception {
		StandIn.start();
		extract = new ExtractFriendInfo();
	}

	/** Holds whether /data can be written or not: a failed save must not change the answer. */
	@Test
	public void isFriendAnswersFromThePage() {
		assertTrue(extract.isFriend("sample.owner1", "sample.friend3"));
		assertFalse(extract.isFriend("sample.owner1", "sample.friend2"));
	}

	@Test
	public void getListIsFriendMapsEachUserToItsFriends() {
		// Both lists hold duplicates on purpose. owner1 comes back once with friend1 listed once,
		// so repeated users and candidates collapse, and the map has two keys.
		Map<String, List<String>> friends = extract.getListIsFriend(
				Arrays.asList("sample.owner1", "sample.owner2", "sample.owner1"),
				Arrays.asList("sample.friend1", "sample.friend2", "sample.friend4", "sample.friend1"));
		assertEquals(2, friends.size());
		assertEquals(Arrays.asList("sample.friend1"), friends.get("sample.owner1"));
		// The friends keep the order in which the candidates were given.
		assertEquals(Arrays.asList("sample.friend2", "sample.friend4"), friends.get("sample.owner2"));
	}
}
