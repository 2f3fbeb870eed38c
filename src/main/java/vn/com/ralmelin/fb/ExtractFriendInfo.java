/*
 * Decides whether two accounts are friends by fetching a Facebook page built from both ids and
 * looking for a marker in the reply. The constructor loads config.properties and logs in through
 * ConnectFB. isFriend then uses that client for each pair, and getListIsFriend calls isFriend for
 * every pairing of two lists. main prints eight single checks for sample ids and then calls
 * System.exit, so the list demo after it does not run.
 */
package vn.com.ralmelin.fb;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import vn.com.ralmelin.fb.connect.ConnectFB;
import vn.com.ralmelin.fb.connect.HttpConnect;

public class ExtractFriendInfo {

	private static final String FACEBOOK_URL = "https://www.facebook.com";
	/**
	 * Filled with user1 for uid_me and user2 for uid_friend, then appended to the base URL. For
	 * example, owner and friend give /owner?and=friend.
	 */
	private static final String USERNAME_INFO = "/{uid_me}?and={uid_friend}";

	private Properties properties = new Properties();

	private HttpConnect connect;

	public static void main(String[] args) {

		// tat log mac dinh cua thu vien
		LogFactory.getFactory().setAttribute("org.apache.commons.logging.Log",
				"org.apache.commons.logging.impl.NoOpLog");
		ExtractFriendInfo extract = new ExtractFriendInfo();
		System.out.println("sample.owner1 + sample.friend1 => " + extract.isFriend("sample.owner1", "sample.friend1"));
		System.out.println("sample.owner1 + sample.friend2 => " + extract.isFriend("sample.owner1", "sample.friend2"));
		System.out.println("sample.owner1 + sample.friend3 => " + extract.isFriend("sample.owner1", "sample.friend3"));
		System.out.println("sample.owner1 + sample.friend4 => " + extract.isFriend("sample.owner1", "sample.friend4"));

		System.out.println("sample.owner2 + sample.friend1 => " + extract.isFriend("sample.owner2", "sample.friend1"));
		System.out.println("sample.owner2 + sample.friend2 => " + extract.isFriend("sample.owner2", "sample.friend2"));
		System.out.println("sample.owner2 + sample.friend3 => " + extract.isFriend("sample.owner2", "sample.friend3"));
		System.out.println("sample.owner2 + sample.friend4 => " + extract.isFriend("sample.owner2", "sample.friend4"));
		System.exit(0);
		List<String> users1 = new LinkedList<>();
		List<String> users2 = new LinkedList<>();
		users1.add("sample.owner1");
		users1.add("sample.owner2");
		users2.add("sample.friend1");
		users2.add("sample.friend2");
		users2.add("sample.friend4");
		Map<String, List<String>> result = extract.getListIsFriend(users1, users2);
		Iterator<Map.Entry<String, List<String>>> iterator = result.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<String>> next = iterator.next();
			for (String user : next.getValue()) {
				System.out.println(next.getKey() + " => " + user);
			}
		}
	}

	/**
	 * Loads the config and logs in the same way as ExtractFanpageInfo. A missing config only
	 * prints its trace, and login then gets null credentials.
	 */
	public ExtractFriendInfo() {
		try (FileInputStream in = new FileInputStream("config.properties")) {
			properties.load(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.connect = new ConnectFB(properties.getProperty("email"),
				properties.getProperty("pass")).loginFacebook();
	}

	/**
	 * Maps each first-list user to the second-list users that isFriend accepts, and every user1
	 * gets an entry, empty when nothing matched. It costs one request per pair, so 2 and 3 users
	 * give 6 requests. A duplicate in users1 is checked once and keeps its first result. A
	 * duplicate in users2 is skipped only if it was already accepted, so a rejected one is
	 * requested again.
	 */
	public Map<String, List<String>> getListIsFriend(List<String> users1,
			List<String> users2) {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		for (String user1 : users1) {
			if (result.containsKey(user1)) {
				continue;
			}
			List<String> listFriends = new LinkedList<String>();
			for (String user2 : users2) {
				if (listFriends.contains(user2)) {
					continue;
				}
				if (isFriend(user1, user2)) {
					listFriends.add(user2);
				}
			}
			result.put(user1, listFriends);
		}
		return result;
	}

	/**
	 * Returns false both when no marker is found and when the request fails, so a network error
	 * reads as not friends. A failed save of the page only prints its trace.
	 */
	public boolean isFriend(String user1, String user2) {
		try {
			CloseableHttpClient client = connect.getClient();
			HttpGet get = new HttpGet(new StringBuilder(FACEBOOK_URL)
					.append(USERNAME_INFO.replace("{uid_me}", user1).replace(
							"{uid_friend}", user2)).toString());
			// Only the client is passed here, not the HttpContext from connect.
			CloseableHttpResponse response = client.execute(get);
			Document doc = Jsoup.parse(EntityUtils.toString(response.getEntity(),
					"UTF-8"));
			EntityUtils.consume(response.getEntity());
			// Each response is saved as /data/{user1}_{user2}.html, replacing an earlier file for
			// the same pair. A failed write prints its trace, and the marker check still decides.
			try (FileOutputStream out = new FileOutputStream(new StringBuilder("/data/").append(user1).append("_").append(user2).append(".html").toString())) {
				IOUtils.write(doc.html(), out, "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Counts as friends if the parsed page has a div whose class attribute is exactly
			// text. It also counts if the raw HTML holds that tag with backslash-escaped quotes,
			// as in markup embedded inside a script string.
			if (doc.select("div[class=text]").size() > 0
					|| doc.html().contains("div class=\\\"text\\\">")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
