package pelvafen.myvodoboxwebtv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Launcher activity: shows the web TV site in a WebView routed by MyWebClient.
 */
public class MainActivity extends Activity {
	WebView m_webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_webView = new WebView(this);
		m_webView.setWebViewClient(new MyWebClient(this, this));
		setContentView(m_webView);
		m_webView.loadUrl("http://my.tvsite-net.example/");
	}
}
