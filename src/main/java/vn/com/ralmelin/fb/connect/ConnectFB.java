package vn.com.ralmelin.fb.connect;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ConnectFB {

	private static final String FACEBOOK_URL = "https://mbasic.facebook.com/";

	private String email;

	private String pass;

	public ConnectFB(String email, String pass) {
		this.email = email;
		this.pass = pass;
	}

	/**
	 * Posts the login form of the mobile site, its hidden inputs with email and pass. The client
	 * and the context share one cookie store, so requests made without the context are logged in
	 * too. The client takes the JVM's proxy and trust store settings. A failed login only prints
	 * a trace, and the site then answers with its login page.
	 */
	public HttpConnect loginFacebook() {
		CookieStore cookieStore = new BasicCookieStore();
		CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties()
				.setDefaultCookieStore(cookieStore).build();
		HttpClientContext context = HttpClientContext.create();
		context.setCookieStore(cookieStore);
		try {
			CloseableHttpResponse response = client.execute(new HttpGet(FACEBOOK_URL), context);
			Document doc = Jsoup.parse(EntityUtils.toString(response.getEntity(), "UTF-8"), FACEBOOK_URL);
			Element form = doc.select("form[action]").first();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (Element input : form.select("input[type=hidden]")) {
				params.add(new BasicNameValuePair(input.attr("name"), input.val()));
			}
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("pass", pass));
			HttpPost post = new HttpPost(form.absUrl("action"));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			EntityUtils.consume(client.execute(post, context).getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new HttpConnect(client, context);
	}

}
