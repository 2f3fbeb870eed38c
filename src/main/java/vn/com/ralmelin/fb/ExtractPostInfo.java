/*
 * Reads post links from a file named in config.properties, logs in, and for each link finds a
 * numeric post id. It then scrapes the likers, sharers and commenters of that post, each as a map
 * from user id to profile URL, and writes one JSON line per post. Control runs from main through
 * the constructor (config and login) to getPostInfo, which calls getLike, getShare and getComment;
 * each of these pages through results recursively with the shared client and context. Page-level
 * exceptions are printed and swallowed, so a failed request yields a partial or empty map rather
 * than an error.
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import vn.com.ralmelin.dto.PostInfo;
import vn.com.ralmelin.fb.connect.ConnectFB;
import vn.com.ralmelin.fb.connect.HttpConnect;

public class ExtractPostInfo {

	/**
	 * URL templates whose placeholders ({id}, {start}, {group}, {jsonp}, {adt}) are filled by
	 * plain String.replace at the call sites.
	 */
	private static final String FACEBOOK_URL = "https://mbasic.facebook.com";
	private static final String LINK_LIKE = "/browse/likes/?id={id}&start={start}";
	private static final String LINK_SHARE = "/shares/view/?id={id}";
	private static final String LINK_COMMENT_POST_GROUP = "/groups/{group}?view=permalink&id={id}&p={start}";
	private static final String LINK_COMMENT_PHOTO = "/photo.php?fbid={id}&id=1&p={start}";
	private static final String LINK_COMMENT_POST = "/story.php?story_fbid={id}&id=1&p={start}";
	private static final String LINK_SHARE_2 = "https://www.facebook.com/ajax/pagelet/generic.php/ViewSharesPagelet?no_script_path=1&data=%7B%22load%22%3A{start}%2C%22target_fbid%22%3A%22{id}%22%7D&__a=1&__dyn=&__req=jsonp_{jsonp}&__rev=&__adt={adt}";

	/**
	 * Static, so it accumulates each distinct post id across every instance and call.
	 */
	private static final List<String> listpostAll = new LinkedList<String>();

	private HttpConnect connect;
	private Properties properties = new Properties();

	/**
	 * Must run before any scraping, since it is the only place connect is set. If
	 * config.properties is missing, the trace is printed and login proceeds with null email and
	 * password.
	 */
	public ExtractPostInfo() {
		try (FileInputStream in = new FileInputStream("config.properties")) {
			properties.load(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		connect = new ConnectFB(properties.getProperty("email"), properties.getProperty("pass")).loginFacebook();
	}

	/**
	 * Picks the id from the first matching URL pattern and keeps only its leading digits, e.g.
	 * ".../posts/12345?x=1" gives "12345?x=1", then "12345". A link matching no pattern leaves id
	 * empty and returns a PostInfo with nothing set. The "&set=gm." branch needs "&type=" after
	 * it, or substring throws out of this method.
	 */
	public PostInfo getPostInfo(String linkPost) {
		CloseableHttpClient client = connect.getClient();
		HttpContext context = connect.getContext();
		PostInfo postInfo = new PostInfo();

		String id = "";
		String link = linkPost;

		if (linkPost.contains("/posts/")) {
			id = linkPost.substring(linkPost.indexOf("/posts/") + "/posts/".length());
		} else if (linkPost.contains("video.php?v=")) {
			id = linkPost.substring(linkPost.indexOf("video.php?v=") + "video.php?v=".length());
		} else if (linkPost.contains("&set=a.")) {
			id = linkPost.substring(linkPost.indexOf("photo.php?fbid=") + "photo.php?fbid=".length());
		} else if (linkPost.contains("&set=gm.")) {
			id = linkPost.substring(linkPost.indexOf("&set=gm.") + "&set=gm.".length(), linkPost.indexOf("&type="));
		} else if (linkPost.contains("/permalink/")) {
			id = linkPost.substring(linkPost.indexOf("/permalink/") + "/permalink/".length());
		} else if (linkPost.contains("/photos/") && linkPost.contains("?type=")) {
			id = linkPost.split("/")[linkPost.split("/").length - 2];
		} else if (linkPost.contains("permalink.php?story_fbid=")) {
			id = linkPost
					.substring(linkPost.indexOf("permalink.php?story_fbid=") + "permalink.php?story_fbid=".length());
		}
		if (id != null && !id.equals("")) {
			id = convertId(id);
			// Linear lookup on a LinkedList; it only stops duplicate ids being recorded.
			if(!listpostAll.contains(id))
				listpostAll.add(id);
			Map<String, String> likes = getLike(FACEBOOK_URL + LINK_LIKE.replace("{id}", id), 0, client, context);
			Map<String, String> shares = getShare(FACEBOOK_URL + LINK_SHARE.replace("{id}", id), id, client, context);

			// For group photos, likes and shares above used the group story id, while comments use
			// the photo's fbid.
			if (linkPost.contains("&set=gm.")) {
				id = convertId(linkPost.substring(linkPost.indexOf("photo.php?fbid=") + "photo.php?fbid=".length()));
			}
			// Rewrites linkPost into the group comment template so the "/groups/" test below
			// selects it. For example, ".../groups/abc/permalink/987/" gives group "abc".
			if (linkPost.contains("/permalink/")) {
				String group = linkPost.substring(linkPost.indexOf("/groups/") + "/groups/".length(),
						linkPost.indexOf("/permalink/"));
				linkPost = LINK_COMMENT_POST_GROUP.replace("{group}", group);
			}

			// Photo links use the photo template, group permalinks the rewritten link, and
			// everything else the story template; {start} is left for getComment to fill per page.
			Map<String, String> comments = getComment(
					FACEBOOK_URL
							+ (linkPost.contains("photo.php?fbid=") || linkPost.contains("/photos/")
									|| linkPost.contains("&set=gm.") ? LINK_COMMENT_PHOTO
											: linkPost.contains("/groups/") ? linkPost : LINK_COMMENT_POST)
									.replace("{id}", id),
					id, 0, "", client, context);

			postInfo.setLinkPost(link);
			postInfo.setLikes(likes);
			postInfo.setShares(shares);
			postInfo.setComments(comments);
		}
		return postInfo;
	}

	/**
	 * Processes links one after another, keeping input order; unmatched links still contribute an
	 * empty PostInfo.
	 */
	public List<PostInfo> getPostInfo(List<String> linkPosts) {
		List<PostInfo> postInfos = new ArrayList<PostInfo>();
		for (String linkPost : linkPosts) {
			postInfos.add(getPostInfo(linkPost));
		}
		return postInfos;
	}

	/**
	 * Overwrites the file named by file_post_info with one JSON object per line; any exception is
	 * only printed.
	 */
	public void writeJsonFiles(List<PostInfo> postInfos) {
		BufferedWriter writer;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(new File(properties.getProperty("file_post_info"))), "UTF-8"));
			for (PostInfo postInfo : postInfos) {
				writer.write(postInfo.toJson());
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
		ExtractPostInfo extract = new ExtractPostInfo();
		List<String> linkPosts = FileUtils
				.readLines(new File(extract.properties.getProperty("file_post_link")));
		List<PostInfo> postInfos = extract.getPostInfo(linkPosts);
		extract.writeJsonFiles(postInfos);
	}

	/**
	 * Collects commenters from three page layouts and keys them by getUid, so a user seen on
	 * several pages is stored once. Anchors under ufiCommentList are skipped when their parent id
	 * contains the post id, or when the link carries "&p=", as pager links do.
	 */
	private Map<String, String> getComment(String link, String id, int start, String pagerDiv,
			CloseableHttpClient client, HttpContext context) {
		Map<String, String> comments = new HashMap<String, String>();
		try {
			HttpGet get = new HttpGet(link.replace("{start}", String.valueOf(start)));
			CloseableHttpResponse response = client.execute(get, context);
			Document doc = Jsoup.parse(EntityUtils.toString(response.getEntity(), "UTF-8"));
			int count = 0;
			if (doc.getElementById("ufiCommentList") != null) {
				for (Element element : doc.getElementById("ufiCommentList").getAllElements().get(0).select("div")) {
					if (element.parent().parent().attr("id").equals("ufiCommentList")
							&& !element.select("a").get(0).parent().attr("id").contains(id)
							&& !element.select("a").get(0).attr("href").contains("&p=")) {
						String url = "https://www.facebook.com" + element.select("a").get(0).attr("href");
						comments.put(getUid(url), url);
						count++;
					}
				}
			}
			// When permalink-view blocks exist, only their h3 links count; otherwise every h3 link
			// on the page is taken.
			if (doc.select("div[id*=_permalink_view]").size() > 0) {
				for (Element element : doc.select("div[id*=_permalink_view]")) {
					for (Element elm : element.select("h3 > a")) {
						String url = "https://www.facebook.com" + elm.attr("href");
						comments.put(getUid(url), url);
						count++;
					}
				}
			} else {
				for (Element elm : doc.select("h3 > a")) {
					String url = "https://www.facebook.com" + elm.attr("href");
					comments.put(getUid(url), url);
					count++;
				}
			}

			// Chooses the pager selector once, preferring see_next over see_prev, and passes it to
			// every recursive call so paging keeps one direction.
			pagerDiv = pagerDiv.equals("") && doc.select("div[id=see_next_" + id + "]").size() > 0
					? "div[id=see_next_" + id + "]" : pagerDiv;
			pagerDiv = pagerDiv.equals("") && doc.select("div[id=see_prev_" + id + "]").size() > 0
					? "div[id=see_prev_" + id + "]" : pagerDiv;

			// Without a known pager, any div whose id starts with "see_" is used. Each such div
			// can start its own recursion, advancing start by 10.
			if (pagerDiv.equals("")) {
				for (Element elm : doc.select("div")) {
					if (elm.attr("id") != null && elm.attr("id").startsWith("see_")) {
						pagerDiv = "div[id=" + elm.attr("id") + "]";
						// Stops when the pager link resolves to the current template or the page
						// produced no comments, which ends the recursion.
						if (!(FACEBOOK_URL + elm.select("a").get(0).attr("href")).equals(link) && count > 0)
							comments.putAll(getComment(link, id, start + 10, pagerDiv, client, context));
					}
				}
			} else {
				if (doc.select(pagerDiv).size() > 0
						&& !(FACEBOOK_URL + doc.select(pagerDiv).get(0).select("a").get(0).attr("href")).equals(link)
						&& count > 0)
					comments.putAll(getComment(link, id, start + 10, pagerDiv, client, context));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return comments;
	}

	/**
	 * Fallback share list from a JSON endpoint, paged by a page index rather than an offset. For
	 * example, start 0 sends load 0, __req=jsonp_1 and __adt=1.
	 */
	private Map<String, String> getShareFull(String link, int start, String id, CloseableHttpClient client,
			HttpContext context) {
		Map<String, String> shares = new HashMap<String, String>();
		try {
			HttpGet get = new HttpGet(link.replace("{start}", String.valueOf(start))
					.replace("{jsonp}", String.valueOf(start + 1)).replace("{adt}", String.valueOf(start + 1)));
			CloseableHttpResponse response = client.execute(get, context);
			// skip the "for (;;);" prefix before the JSON body
			JSONObject values = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8").substring(9));
			// The body has already been read into a string above, so this only releases the
			// connection.
			EntityUtils.consume(response.getEntity());
			Document doc = Jsoup.parse(values.getString("payload"));
			if (doc.select("span[class*=fcg]").size() > 0) {
				for (Element elm : doc.select("span[class*=fcg]")) {
					if (elm.select("a").get(0).attr("href").contains("www.facebook.com")) {
						String url = elm.select("a").get(0).attr("href");
						shares.put(getUid(url), url);
					}
				}

				// Recurses one page further while the current page still had fcg spans; an empty
				// page or any exception ends the chain.
				shares.putAll(getShareFull(link, start + 1, id, client, context));
			} else
				return shares;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return shares;
	}

	/**
	 * Reads a single mbasic share page, with no paging. If the page shows an error area, it
	 * switches entirely to the JSON endpoint.
	 */
	private Map<String, String> getShare(String link, String id, CloseableHttpClient client, HttpContext context) {
		Map<String, String> shares = new HashMap<String, String>();
		try {
			HttpGet get = new HttpGet(link);
			CloseableHttpResponse response = client.execute(get, context);
			Document doc = Jsoup.parse(EntityUtils.toString(response.getEntity(), "UTF-8"));
			if (doc.select("div[class*=area error]").size() > 0) {
				return getShareFull(LINK_SHARE_2.replace("{id}", id), 0, id, client, context);
			}
			for (Element element : doc.select("div[id*=_permalink_view]")) {
				String url = "https://www.facebook.com" + element.select("strong > a").get(0).attr("href");
				shares.put(getUid(url), url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return shares;
	}

	/**
	 * Pages through likers 30 at a time. It stops once no div whose class contains "e l" holds an
	 * anchor.
	 */
	private Map<String, String> getLike(String link, int start, CloseableHttpClient client, HttpContext context) {
		Map<String, String> likes = new HashMap<String, String>();
		try {
			HttpGet get = new HttpGet(link.replace("{start}", String.valueOf(start)));
			CloseableHttpResponse response = client.execute(get, context);
			Document doc = Jsoup.parse(EntityUtils.toString(response.getEntity(), "UTF-8"));
			boolean check = false;
			for (Element element : doc.select("div[class*=e l]")) {
				if (element.select("a").size() > 0) {
					check = true;
					String url = "https://www.facebook.com" + element.select("a").get(0).attr("href");
					likes.put(getUid(url), url);
				}
			}
			if (doc.select("div[class*=e l]").size() > 0 && check)
				likes.putAll(getLike(link, start + 30, client, context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return likes;
	}

	private String getUid(String linkfacebook) {
		String uid = "";
		try {
			if (linkfacebook.contains("profile.php?id="))
				uid = convertId(linkfacebook.substring(linkfacebook.indexOf("profile.php?id=") + "profile.php?id=".length()));
			else if (linkfacebook.contains("?"))
				uid = linkfacebook.substring("https://www.facebook.com/".length(), linkfacebook.indexOf("?"));
			else
				uid = linkfacebook.substring("https://www.facebook.com/".length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uid;
	}

	/**
	 * Keeps the leading run of digits and stops at the first non-digit, so "123abc" gives "123"
	 * and "abc" gives "".
	 */
	private static String convertId(String id) {
		String result = "";
		for (int i = 0; i < id.length(); i++) {
			if (Character.isDigit(id.charAt(i)))
				result += id.charAt(i);
			else
				break;
		}
		return result;
	}

}
