package pelvafen.myvodoboxwebtv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Launcher activity: shows the web TV site in a WebView routed by MyWebClient.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new MyWebClient(this, this));
		setContentView(webView);
		webView.loadUrl("http://my.tvsite-net.example/");
	}
}
