/*
 * Steers a WebView's navigation: a progress dialog shown at construction is dismissed when a page
 * finishes, mailto and listed links are handed to other apps, stream links go to an external video
 * player, and other http(s) pages load in the view itself. When no app can play a stream, a
 * message text is fetched from a gateway on a worker thread and shown in a dialog posted back to
 * the activity's UI thread, with a fixed connection-error dialog if the fetch fails.
 * onReceivedError and onPageFinished share m_bErrorOccured to decide the view's visibility, and
 * launching another app sets m_bOtherActivityStarted.
 */
package pelvafen.myvodoboxwebtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The Context hosts every dialog, while the Activity is used only to post dialogs back to the UI
 * thread from worker threads.
 */
class MyWebClient extends WebViewClient {
	/**
	 * URL of the page finished before the current one, read by onPageFinished before being
	 * overwritten; it starts empty, so the first finished page is made visible.
	 */
	String m_szLastUrlCalled = "";
	Activity m_activity;
	Context				m_context;
	ProgressDialog dialog;
	/**
	 * Set to true by each branch that starts another activity; it is public and never reset in
	 * this class.
	 */
	public boolean		m_bOtherActivityStarted;
	/**
	 * Raised by onReceivedError and cleared at the end of each onPageFinished, so it covers only
	 * the load in progress.
	 */
	boolean				m_bErrorOccured;
	

	/**
	 * Shows an indeterminate progress dialog at once, which stays up until the first
	 * onPageFinished call dismisses it.
	 */
	public MyWebClient (Context _contexte, Activity _activity) {
		m_context = _contexte;
		m_bErrorOccured = false;
		m_bOtherActivityStarted = false;
		m_activity = _activity;
		    dialog = ProgressDialog.show(m_context, "", 
	                "Chargement, veuillez patienter...", true);
	}
	/**
	 * Runs for every resource the view fetches; the hit-test type above UNKNOWN_TYPE means the
	 * user's last touch landed on a known element, so a load without such a touch is left in the
	 * view.
	 */
	@Override
	public void onLoadResource(WebView view, String url)
	{
		// a user click on the home ads page opens it in the external browser
		if (url.equalsIgnoreCase("http://www.tvsite.example/index.html?content=home_android_server.html&pk_campaign=my_web_tv") && (view.getHitTestResult().getType()) > WebView.HitTestResult.UNKNOWN_TYPE) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			view.getContext().startActivity(browserIntent);
			this.m_bOtherActivityStarted = true;
			// Stops the in-view load so the page opens only in the browser.
			view.stopLoading();
		}
	}
	
	/**
	 * Branch order matters: mailto first, then the fixed list of store, site and forum links, then
	 * http(s) streams and pages, and any other scheme is treated as a stream for a player app.
	 */
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
		if (url.startsWith("mailto:")) {
			 // The recipient is always the fixed contact address, whatever follows mailto:, and
			 // the subject is empty.
			 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			 emailIntent.setType("text/plain");
			 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@tvsite.example"});
			 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			view.getContext().startActivity(emailIntent);
			this.m_bOtherActivityStarted = true;
		}
		else if (
				(url.equalsIgnoreCase("https://market.android.com/details?id=com.daroonsoft.player")) ||
				(url.equalsIgnoreCase("http://daroon-player.googlecode.com/svn/trunk/dsplayer.apk")) ||
				(url.equalsIgnoreCase("https://play.google.com/store/apps/details?id=com.daroonplayer.dsplayer")) ||
				(url.equalsIgnoreCase("https://play.google.com/store/apps/details?id=com.wondershare.player")) ||
				(url.equalsIgnoreCase("https://play.google.com/store/apps/details?id=com.bsplayer.bspandroid.free")) ||
				(url.equalsIgnoreCase("https://market.android.com/details?id=com.mxtech.videoplayer.ad")) ||
				(url.equalsIgnoreCase("https://market.android.com/details?id=me.abitno.vplayer.t")) ||
				(url.equalsIgnoreCase("https://play.google.com/store/apps/details?id=com.inisoft.mediaplayer.a")) ||
				(url.equalsIgnoreCase("http://www.tvsite.example/index.html?content=home_android_server.html&pk_campaign=my_web_tv")) ||
				(url.equalsIgnoreCase("http://www.tvsite.example/index.html?content=home_live_server.html&pk_campaign=my_web_tv")) ||
				(url.equalsIgnoreCase("http://www.tvsite.example/index.html?content=donate.html&pk_campaign=my_web_tv")) ||
				(url.equalsIgnoreCase("https://play.google.com/store/apps/details?id=com.estrongs.android.pop")) ||
				(url.equalsIgnoreCase("https://play.google.com/store/apps/details?id=com.metago.astro")) ||
				(url.equalsIgnoreCase("https://play.google.com/store/apps/details?id=com.rhmsoft.fm")) ||
				(url.equalsIgnoreCase("https://play.google.com/store/apps/details?id=xcxin.fehd")) ||
				(url.endsWith("social_networks.html")) ||
				(url.equalsIgnoreCase("http://forum.tvsite.example/viewforum.php?id=23")) ||
				(url.equalsIgnoreCase("https://play.google.com/store/apps/details?id=org.videolan.vlc")) ||
				(url.equalsIgnoreCase("http://www.tvsite.example/moretv.php")) ||
				(url.equalsIgnoreCase("https://play.google.com/store/apps/details?id=com.koushikdutta.cast")) ||
				(url.equalsIgnoreCase("https://play.google.com/store/apps/details?id=com.zzshares.zzplayer")) ||
				(url.equalsIgnoreCase("https://play.google.com/store/apps/details?id=my.pelvafen.webtv")) ||
				(url.equalsIgnoreCase("https://play.google.com/store/apps/details?id=my.pelvafen.webtv.atv")) ||
				(url.contains("MyVDBWebTv_"))
				) {
				// Exact matches ignore case, but the social_networks.html ending and the
				// MyVDBWebTv_ substring are case-sensitive.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				view.getContext().startActivity(browserIntent);
				this.m_bOtherActivityStarted = true;
		}
		else if ((url.startsWith("http://")) || (url.startsWith("https://"))) {
	    		// Only the end of the whole URL is tested, so a stream such as .../a.mp4?t=1 fails
	    		// both checks and loads inside the view instead.
	    		if ((url.endsWith(".m3u8")) || (url.endsWith(".mp4")))
						{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(url), "video/*");
						try {
						view.getContext().startActivity(intent);
						this.m_bOtherActivityStarted = true;
						} catch (Exception e){
							try {
								String szMessageToShowUrl;
								// Links on the freebox host get their own gateway message; all
								// other links get the generic one.
								if (url.contains("mafreebox.freebox.fr"))
									szMessageToShowUrl = "http://gateway.tvsite.example/show_message.php?msg=lecteur.free.multiposte.atv";
								else
									szMessageToShowUrl = "http://gateway.tvsite.example/show_message.php?msg=lecteur.video.insuffisant.atv";
								// The MalformedURLException branch below shows the same
								// connection-error dialog as a failed fetch.
								final URL nextURL = new URL(szMessageToShowUrl);
								// Fetched off the UI thread, where Android forbids network access; the
								// dialogs are shown back on it.
								new Thread(new Runnable() { public void run() {
								URLConnection ucon;
								InputStream is;
								BufferedInputStream bis;
								int	bytesRead;
								
								try {
									ucon = nextURL.openConnection();
									// set connection timeout to 4 secondes
									ucon.setConnectTimeout(4000);
									// Both limits bound the worker thread: connecting and each
									// read give up after 4000 ms and land in the IOException
									// branch.
									ucon.setReadTimeout(4000);
									ucon.connect();
									is = ucon.getInputStream();
									bis = new BufferedInputStream(is);
									byte[] contents = new byte[4096];
									ByteArrayOutputStream fileContents = new ByteArrayOutputStream();
									// Collects the bytes and decodes them once with the platform
									// default charset, so a character split between two reads stays
									// whole. An empty response gives an empty message.
									while ((bytesRead = bis.read(contents)) != -1) { 
										fileContents.write(contents, 0, bytesRead);
									}
									bis.close();
									final String szMessageToShow = fileContents.toString();
									// Dialogs have to be built on the UI thread, so the finished
									// text is posted through the activity.
									m_activity.runOnUiThread(new Runnable() { public void run() {
									// Not cancelable, so only the Ok button closes it; its handler
									// is empty and closing is the button's default behaviour.
									AlertDialog ad = (new AlertDialog.Builder(m_context))
											.setTitle("Lecteur vidéo insuffisant")
											.setMessage(szMessageToShow)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
												}
											})
											.setCancelable(false)
											.create();
									ad.show();
									}});
								} catch (IOException e1) {
									// Any I/O failure, a timeout included, shows a fixed
									// connection-error dialog instead of the fetched message.
									m_activity.runOnUiThread(new Runnable() { public void run() {
									AlertDialog alertDialog;
		
									alertDialog = new AlertDialog.Builder(m_context).create();
									// Setting Dialog Title
									alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
									alertDialog.setTitle("Erreur de connexion !");
			
									// Setting Dialog Message
									alertDialog.setMessage("Pas de connexion Internet ou débit insuffisant.");           
			
									// Setting OK Button
									alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			
										public void onClick(DialogInterface dialog, int which) {
										}
									});
			
									// Showing Alert Message
									alertDialog.show();
									}});
								}
								}}).start();
							} catch (MalformedURLException e2) {
								// Runs directly on the thread handling the navigation callback,
								// which is the UI thread, so no posting is needed.
								AlertDialog alertDialog;
	
								alertDialog = new AlertDialog.Builder(m_context).create();
								// Setting Dialog Title
								alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
								alertDialog.setTitle("Erreur de connexion !");
		
								// Setting Dialog Message
								alertDialog.setMessage("Pas de connexion Internet ou débit insuffisant.");           
		
								// Setting OK Button
								alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		
									public void onClick(DialogInterface dialog, int which) {
									}
								});
		
								// Showing Alert Message
								alertDialog.show();
							}
						}

	    		}
	    		else if (url.contains("googleads"))
	    		{
	    			 view.loadUrl(url);
	    		}

			// external url
	    		else {
	    			// Loading explicitly is required because this method returns true, which
	    			// cancels the view's own navigation.
	    			view.loadUrl(url);
	    		}
			} else {
				// Any scheme other than http, https and mailto is handed to a player app.
				Intent intent = new Intent(Intent.ACTION_VIEW);
		    if ((url.startsWith("rtsp://")) || (url.startsWith("rtmp://")))
		    	intent.setData(Uri.parse(url));
		    else
		    	intent.setDataAndType(Uri.parse(url), "video/*");
		    try {
		    view.getContext().startActivity(intent);
		    this.m_bOtherActivityStarted = true;
		    }
		    catch (Exception e) {
		    
		    		// Same fallback as for http(s) streams, with the gateway message chosen by
		    		// whether the link is on the freebox host.
		    		if (url.contains("mafreebox.freebox.fr"))
		    		{
		    			try {
		    				final URL nextURL = new URL("http://gateway.tvsite.example/show_message.php?msg=lecteur.free.multiposte.atv");
		    				
		    				// Same worker-thread fetch, 4000 ms timeouts and dialogs as in the
		    				// http(s) stream branch.
		    				new Thread(new Runnable() { public void run() {
		    				URLConnection ucon;
		    				InputStream is;
		    				BufferedInputStream bis;
		    				int	bytesRead;
		    				
		    				try {
		    					ucon = nextURL.openConnection();
		    					// set connection timeout to 4 secondes
		    					ucon.setConnectTimeout(4000);
		    					ucon.setReadTimeout(4000);
		    					ucon.connect();
		    					is = ucon.getInputStream();
		    					bis = new BufferedInputStream(is);
		    					byte[] contents = new byte[4096];
		    					ByteArrayOutputStream fileContents = new ByteArrayOutputStream();
		    					while ((bytesRead = bis.read(contents)) != -1) { 
		    						fileContents.write(contents, 0, bytesRead);
		    					}
		    					bis.close();
		    					final String szMessageToShow = fileContents.toString();
		    					m_activity.runOnUiThread(new Runnable() { public void run() {
		    					AlertDialog ad = (new AlertDialog.Builder(m_context))
		    							.setTitle("Lecteur vidéo insuffisant")
		    							.setMessage(szMessageToShow)
		    							.setIcon(android.R.drawable.ic_dialog_alert)
		    							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    								public void onClick(DialogInterface dialog, int whichButton) {
		    								}
		    							})
		    							.setCancelable(false)
		    							.create();
		    					ad.show();
		    					}});
		    				} catch (IOException e1) {
		    					m_activity.runOnUiThread(new Runnable() { public void run() {
		    					AlertDialog alertDialog;
		    					
		    					alertDialog = new AlertDialog.Builder(m_context).create();
		    					// Setting Dialog Title
		    					alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		    					alertDialog.setTitle("Erreur de connexion !");
		    					
		    					// Setting Dialog Message
		    					alertDialog.setMessage("Pas de connexion Internet ou débit insuffisant.");           
		    					
		    					// Setting OK Button
		    					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		    						
		    						public void onClick(DialogInterface dialog, int which) {
		    						}
		    					});
		    					
		    					// Showing Alert Message
		    					alertDialog.show();
		    					}});
		    				}
		    				}}).start();
		    			} catch (MalformedURLException e3) {
		    				AlertDialog alertDialog;
		    				
		    				alertDialog = new AlertDialog.Builder(m_context).create();
		    				// Setting Dialog Title
		    				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		    				alertDialog.setTitle("Erreur de connexion !");
		    				
		    				// Setting Dialog Message
		    				alertDialog.setMessage("Pas de connexion Internet ou débit insuffisant.");           
		    				
		    				// Setting OK Button
		    				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		    					
		    					public void onClick(DialogInterface dialog, int which) {
		    					}
		    				});
		    				
		    				// Showing Alert Message
		    				alertDialog.show();
		    			}
		    		
		 				
		    		}
		    		else
		    		{
						try {
							final URL nextURL = new URL("http://gateway.tvsite.example/show_message.php?msg=lecteur.video.insuffisant.atv");
							// Same worker-thread fetch and dialogs as in the freebox branch above,
							// but with the generic message URL.
							new Thread(new Runnable() { public void run() {
							URLConnection ucon;
							InputStream is;
							BufferedInputStream bis;
							int	bytesRead;
							
							try {
								ucon = nextURL.openConnection();
								// set connection timeout to 4 secondes
								ucon.setConnectTimeout(4000);
								ucon.setReadTimeout(4000);
								ucon.connect();
								is = ucon.getInputStream();
								bis = new BufferedInputStream(is);
								byte[] contents = new byte[4096];
								ByteArrayOutputStream fileContents = new ByteArrayOutputStream();
								while ((bytesRead = bis.read(contents)) != -1) { 
									fileContents.write(contents, 0, bytesRead);
								}
								bis.close();
								final String szMessageToShow = fileContents.toString();
								m_activity.runOnUiThread(new Runnable() { public void run() {
								AlertDialog ad = (new AlertDialog.Builder(m_context))
										.setTitle("Lecteur vidéo insuffisant")
										.setMessage(szMessageToShow)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										})
										.setCancelable(false)
										.create();
								ad.show();
								}});
							} catch (IOException e1) {
								m_activity.runOnUiThread(new Runnable() { public void run() {
								AlertDialog alertDialog;
	
								alertDialog = new AlertDialog.Builder(m_context).create();
								// Setting Dialog Title
								alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
								alertDialog.setTitle("Erreur de connexion !");
		
								// Setting Dialog Message
								alertDialog.setMessage("Pas de connexion Internet ou débit insuffisant.");           
		
								// Setting OK Button
								alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		
									public void onClick(DialogInterface dialog, int which) {
									}
								});
		
								// Showing Alert Message
								alertDialog.show();
								}});
							}
							}}).start();
						} catch (MalformedURLException e2) {
							AlertDialog alertDialog;
	
							alertDialog = new AlertDialog.Builder(m_context).create();
							// Setting Dialog Title
							alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
							alertDialog.setTitle("Erreur de connexion !");
	
							// Setting Dialog Message
							alertDialog.setMessage("Pas de connexion Internet ou débit insuffisant.");           
	
							// Setting OK Button
							alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	
								public void onClick(DialogInterface dialog, int which) {
								}
							});
	
							// Showing Alert Message
							alertDialog.show();
						}
		    		}
		    }

			}

    // Returning true for every URL means the WebView never loads one by itself; pages it should
    // show were already passed to loadUrl above.
    return true;
	}
    /**
     * Empty, so the progress dialog from the constructor is never shown again for later pages.
     */
    @Override 
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }
    @Override 
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
    	// Hides the view; the flag keeps it hidden when this failed page finishes.
    	this.m_bErrorOccured = true;
    	view.setVisibility(View.INVISIBLE);
    }
    @Override
    public void onPageFinished(WebView view, String url) {
    	// Called on every finished load; after the first one the dialog is already gone and
    	// dismissing again has no effect.
    	dialog.dismiss();
		// The error check comes first because onPageFinished still fires for a failed load, and
		// that page must stay hidden.
		if (this.m_bErrorOccured)
		{
			view.setVisibility(View.INVISIBLE);
		}
		else if (!this.m_szLastUrlCalled.contains("http://my.tvsite-net.example"))
		{
			// The test uses the previously finished URL, not the current one: after a clean page
			// on my.tvsite-net.example finishes, the next clean finish leaves the view as it was,
			// and only the finish after that makes it visible.
			view.setVisibility(View.VISIBLE);
		}
		// Cleared after use so one failure does not hide later loads; the URL is stored last so
		// the next call sees this page as the previous one.
		this.m_bErrorOccured = false;
		this.m_szLastUrlCalled = url;
    }

}
