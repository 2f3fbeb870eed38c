/*
 * Checks that a login with the configured email and a wrong pass leaves ConnectFB's client without
 * cookies, so later pages come back as the login form.
 */
package vn.com.ralmelin.fb.connect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.junit.Test;

import vn.com.ralmelin.StandIn;

public class ConnectFBTest {

	@Test
	public void aWrongPassGetsNoSessionAndTheLoginPage() throws Exception {
		StandIn.start();
		HttpConnect connect = new ConnectFB(StandIn.config("email"), "wrong").loginFacebook();
		assertTrue(((HttpClientContext) connect.getContext()).getCookieStore().getCookies().isEmpty());
		// The context is passed so this request uses that same store. Any mbasic page serves here,
		// since each one needs a session cookie.
		String page = EntityUtils.toString(connect.getClient()
				.execute(new HttpGet("https://mbasic.facebook.com/browse/likes/?id=1001&start=0"), connect.getContext())
				.getEntity());
		assertNotNull(Jsoup.parse(page).getElementById("login_form"));
	}
}
