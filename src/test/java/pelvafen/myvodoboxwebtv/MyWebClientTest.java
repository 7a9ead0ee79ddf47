/*
 * Tests, under Robolectric, how the web client installed by MainActivity routes links and drives
 * the page's visibility. Each test first runs launch, which builds the activity, takes its WebView
 * out of the content frame and reads back the installed MyWebClient. The test then calls that
 * client's callbacks directly. It checks either the intents the shadow application recorded or the
 * WebView's last loaded URL and visibility. route ties the two together: it asserts that the
 * client claimed the URL and returns whatever activity that started.
 */
package pelvafen.myvodoboxwebtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MyWebClientTest {
	/**
	 * Must equal the URL MainActivity loads in onCreate, since the first test compares it with the
	 * WebView's last loaded URL.
	 */
	static final String HOME = "http://my.tvsite-net.example/";
	WebView m_webView;
	MyWebClient m_client;
	ShadowApplication m_application;

	@Before
	public void launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// android.R.id.content is the frame that receives the view passed to setContentView, so
		// its child 0 is the WebView made in onCreate.
		m_webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The cast succeeds only while MainActivity installs a MyWebClient on its WebView.
		m_client = (MyWebClient) shadowOf(m_webView).getWebViewClient();
		// The shadow application queues every started intent; getNextStartedActivity pops one at a
		// time, or returns null when the queue is empty.
		m_application = shadowOf((Application) RuntimeEnvironment.getApplication());
	}

	/**
	 * A true return means the client handled the URL itself. The popped intent is null when it
	 * loaded the URL into the WebView rather than starting an activity.
	 */
	Intent route(String url) {
		assertTrue(m_client.shouldOverrideUrlLoading(m_webView, url));
		return m_application.getNextStartedActivity();
	}

	@Test
	public void startLoadsHomePageBehindProgressDialog() {
		assertEquals(HOME, shadowOf(m_webView).getLastLoadedUrl());
		// The latest dialog is the one shown while the home page loads; onPageFinished must
		// dismiss it and leave the WebView visible.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		m_client.onPageFinished(m_webView, HOME);
		assertFalse(dialog.isShowing());
		assertEquals(View.VISIBLE, m_webView.getVisibility());
	}

	@Test
	public void mailtoComposesMailToContact() {
		Intent intent = route("mailto:someone@example.org");
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertArrayEquals(new String[]{"contact@tvsite.example"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The client also raises this flag when it hands a link to another activity.
		assertTrue(m_client.m_bOtherActivityStarted);
	}

	@Test
	public void listedLinksOpenOutside() {
		// The upper-case scheme and host show that matching these links ignores case.
		for (String url : new String[]{"HTTPS://PLAY.google.com/store/apps/details?id=org.videolan.vlc",
				"http://www.tvsite.example/social_networks.html", "http://www.tvsite.example/MyVDBWebTv_fr.html"}) {
			Intent intent = route(url);
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.parse(url), intent.getData());
		}
	}

	@Test
	public void httpVideosGoToPlayer() {
		for (String url : new String[]{"http://cdn.example/film.mp4", "https://cdn.example/live.m3u8"}) {
			Intent intent = route(url);
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.parse(url), intent.getData());
			assertEquals("video/*", intent.getType());
		}
	}

	@Test
	public void otherHttpLinksLoadInWebView() {
		// Neither a page of the site nor this ad host is sent outside; both end up as the
		// WebView's last loaded URL.
		for (String url : new String[]{"https://www.tvsite.example/guide.html", "http://googleads.example/ad"}) {
			assertNull(route(url));
			assertEquals(url, shadowOf(m_webView).getLastLoadedUrl());
		}
	}

	@Test
	public void streamsGoToPlayer() {
		for (String url : new String[]{"rtsp://tv.example/ch1", "rtmp://tv.example/ch2"}) {
			Intent intent = route(url);
			assertEquals(Uri.parse(url), intent.getData());
			assertNull(intent.getType());
		}
		Intent intent = route("mms://tv.example/ch3");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("video/*", intent.getType());
	}

	@Test
	public void clickOnHomeAdsOpensBrowser() {
		String url = "http://www.tvsite.example/index.html?content=home_android_server.html&pk_campaign=my_web_tv";
		// With an UNKNOWN_TYPE hit test, loading the home ads resource starts nothing. With a
		// SRC_ANCHOR_TYPE hit on the same URL, the client opens it with ACTION_VIEW.
		shadowOf(m_webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		m_client.onLoadResource(m_webView, url);
		assertNull(m_application.getNextStartedActivity());
		shadowOf(m_webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
		m_client.onLoadResource(m_webView, url);
		Intent intent = m_application.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(url), intent.getData());
	}

	@Test
	public void failedPageStaysHiddenUntilNextPage() {
		m_client.onPageFinished(m_webView, "http://www.tvsite.example/a.html");
		// Trace: a.html shows the view, the error on b.html hides it, finishing b.html keeps it
		// hidden, and only the next page c.html makes it visible again.
		m_client.onReceivedError(m_webView, WebViewClient.ERROR_HOST_LOOKUP, "introuvable", "http://www.tvsite.example/b.html");
		assertEquals(View.INVISIBLE, m_webView.getVisibility());
		m_client.onPageFinished(m_webView, "http://www.tvsite.example/b.html");
		assertEquals(View.INVISIBLE, m_webView.getVisibility());
		m_client.onPageFinished(m_webView, "http://www.tvsite.example/c.html");
		assertEquals(View.VISIBLE, m_webView.getVisibility());
		// after a failed page of the home site, visibility stays as it is
		m_client.onReceivedError(m_webView, WebViewClient.ERROR_HOST_LOOKUP, "introuvable", HOME);
		m_client.onPageFinished(m_webView, HOME);
		m_client.onPageFinished(m_webView, "http://www.tvsite.example/d.html");
		assertEquals(View.INVISIBLE, m_webView.getVisibility());
	}
}
