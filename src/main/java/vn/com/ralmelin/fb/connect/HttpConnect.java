package vn.com.ralmelin.fb.connect;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * The logged-in client and its context, as ConnectFB hands them to the extractors.
 */
public class HttpConnect {

	private CloseableHttpClient client;

	private HttpContext context;

	public HttpConnect(CloseableHttpClient client, HttpContext context) {
		this.client = client;
		this.context = context;
	}

	public CloseableHttpClient getClient() {
		return client;
	}

	public HttpContext getContext() {
		return context;
	}

}
