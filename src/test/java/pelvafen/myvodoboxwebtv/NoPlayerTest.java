/*
 * Checks what the web client shows when no installed app can play a link. checkActivities(true)
 * makes Robolectric throw ActivityNotFoundException for intents that no activity resolves. The
 * client then fetches its message text from a GatewayStub over HTTP and shows it in an alert
 * dialog. The stub listens on a local port, and the JVM proxy properties send plain HTTP requests
 * to it. route waits for that answer to come back to the main looper.
 */
package pelvafen.myvodoboxwebtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class NoPlayerTest {
	WebView m_webView;
	HttpServer m_gateway;

	@Before
	public void launchWithoutPlayer() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		m_webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
		// Port 0 lets the system pick a free port, which is read back from the server's address
		// for the proxy setting.
		m_gateway = GatewayStub.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(m_gateway.getAddress().getPort()));
	}

	@After
	public void clearProxy() {
		m_gateway.stop(0);
		// Clearing the properties keeps later tests in the same JVM from sending HTTP through a
		// proxy that is gone.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	AlertDialog route(String url) throws InterruptedException {
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(m_webView).getWebViewClient().shouldOverrideUrlLoading(m_webView, url);
		// The message is fetched off the UI thread: no dialog until its answer is posted back.
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		// Polls for at most 200 × 25 ms = 5 s, idling the main looper each time so the posted
		// answer runs. On timeout, the old dialog is returned and assertDialog fails.
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == shown; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void assertDialog(String title, String message, AlertDialog dialog) {
		assertEquals(title, shadowOf(dialog).getTitle());
		assertEquals(message, shadowOf(dialog).getMessage());
	}

	@Test
	public void httpVideoShowsGatewayMessage() throws Exception {
		assertDialog("Lecteur vidéo insuffisant", GatewayStub.MESSAGES.get("lecteur.video.insuffisant.atv"),
				route("http://cdn.example/film.mp4"));
	}

	@Test
	public void freeboxStreamShowsMultiposteMessage() throws Exception {
		assertDialog("Lecteur vidéo insuffisant", GatewayStub.MESSAGES.get("lecteur.free.multiposte.atv"),
				route("rtsp://mafreebox.freebox.fr/fbxtv_pub/stream?id=201"));
	}

	@Test
	public void gatewayOutOfReachShowsConnectionError() throws Exception {
		// With the stub stopped, the fetch cannot connect, so both an HTTP video and an rtmp
		// stream lead to the connection-error dialog.
		m_gateway.stop(0);
		for (String url : new String[]{"http://cdn.example/film.mp4", "rtmp://tv.example/ch2"}) {
			assertDialog("Erreur de connexion !", "Pas de connexion Internet ou débit insuffisant.", route(url));
		}
	}
}
