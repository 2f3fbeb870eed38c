/*
 * Reads page links from a file, fetches a Graph record for each, and writes one JSON line per
 * page. The constructor loads config.properties and logs in through ConnectFB, so it must run
 * before getFanpageInfo, which uses that login's client and context. getFanpageInfo cuts an id out
 * of each link and hands it to getInfo, which retries failed requests. writeJsonFiles then writes
 * each record's toJson to the file named by file_fanpage_info.
 */
package vn.com.ralmelin.fb;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import vn.com.ralmelin.dto.FanpageInfo;
import vn.com.ralmelin.fb.connect.ConnectFB;
import vn.com.ralmelin.fb.connect.HttpConnect;

public class ExtractFanpageInfo {

	/**
	 * Caps the total attempts in getInfo. The first call has count 1 and retries go on while count
	 * is below 5, so at most five requests are made.
	 */
	private static final int MAX_ERROR = 5;
	private static final String FACEBOOK_URL = "https://mbasic.facebook.com";
	private static final String FACEBOOK_GRAPH = "http://graph.facebook.com";
	private static final String USERNAME_INFO = "/{uid}?v=info";
	/**
	 * Static, so ids collect across every instance in the JVM. contains on a LinkedList is linear,
	 * so each new id scans all the earlier ones.
	 */
	private static final List<String> listsave = new LinkedList<String>();

	private Properties properties = new Properties();

	private HttpConnect connect;

	/**
	 * A missing or unreadable config file only prints its trace. The properties then stay empty,
	 * and login gets null email and password.
	 */
	public ExtractFanpageInfo() {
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

	public FanpageInfo getFanpageInfo(String linkFanpage) {
		CloseableHttpClient client = connect.getClient();
		HttpContext context = connect.getContext();
		FanpageInfo fanpageInfo = new FanpageInfo();
		String uid = "";
		// A blank link returns a record with null info and makes no request.
		if (linkFanpage.trim().isEmpty()) {
			return fanpageInfo;
		}
		// The id is whatever follows the fixed 25-character prefix, up to any query. For example,
		// the prefix followed by somepage?ref=x gives somepage. A link with a different prefix is
		// still cut at the same offset.
		if (linkFanpage.contains("?")) {
			uid = linkFanpage.substring("https://www.facebook.com/".length(),
					linkFanpage.indexOf("?"));
		} else {
			uid = linkFanpage.substring("https://www.facebook.com/".length());
		}
		// save
		if (!listsave.contains(uid)) {
			listsave.add(uid);
		}
		String LINK_USERNAME_URL = FACEBOOK_URL + USERNAME_INFO.replace(
				"{uid}", uid);
		JSONObject info = getInfo(LINK_USERNAME_URL, uid, linkFanpage, 1,
				client, context);
		fanpageInfo.setInfo(info);
		return fanpageInfo;
	}

	public List<FanpageInfo> getFanpageInfos(List<String> linkFanpages) {
		List<FanpageInfo> fanpageInfos = new ArrayList<FanpageInfo>();
		for (String linkFanpage : linkFanpages) {
			fanpageInfos.add(getFanpageInfo(linkFanpage));
		}
		return fanpageInfos;
	}

	/**
	 * Opens the output as UTF-8 and replaces any earlier file. An I/O or JSON failure stops the
	 * loop and prints its trace, so the records after it are not written.
	 */
	public void writeJsonFiles(List<FanpageInfo> fanpageInfos) {
		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(new File(properties
							.getProperty("file_fanpage_info"))), "UTF-8"));
			for (FanpageInfo fanpageInfo : fanpageInfos) {
				writer.write(fanpageInfo.toJson());
				writer.newLine();
			}
			writer.flush();
			writer.close();
		} catch (UnsupportedEncodingException | FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		ExtractFanpageInfo extract = new ExtractFanpageInfo();
		// Each line of the file named by file_fanpage_link is taken as one page link; blank lines
		// are not skipped and give an entry with null info.
		List<String> linkFanpages = FileUtils.readLines(new File(extract.properties.getProperty("file_fanpage_link")));
		List<FanpageInfo> fanpageInfos = extract.getFanpageInfos(linkFanpages);
		extract.writeJsonFiles(fanpageInfos);
	}

	/**
	 * Requests the Graph record for uid with the shared client and context, and parses the body as
	 * JSON. Any exception, including a body that is not JSON, triggers a recursive retry with
	 * count plus one. After the fifth failure it prints the trace and returns null.
	 */
	private JSONObject getInfo(String link, String uid, String link_facebook,
			int count, CloseableHttpClient client, HttpContext context) {
		JSONObject json = null;
		try {
			HttpGet get = new HttpGet(new StringBuilder(FACEBOOK_GRAPH)
					.append("/").append(uid).toString());
			CloseableHttpResponse response = client.execute(get, context);
			json = new JSONObject(EntityUtils.toString(response.getEntity(),
					"UTF-8"));
			EntityUtils.consume(response.getEntity());
		} catch (Exception e) {
			if (count < MAX_ERROR) {
				return getInfo(link, uid, link_facebook, count + 1, client,
						context);
			} else {
				e.printStackTrace();
			}
		}
		return json;
	}
}
