/*
 * Shows the help pages in a WebView. When a network is available it loads the hosted help site,
 * and otherwise it loads the copy bundled in the app's assets. The top bar's left button closes
 * the screen, and the right button is hidden and does nothing. Links clicked inside the page are
 * loaded in the same WebView instead of leaving the app.
 */
package com.elralio.nfdc;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elralio.nfdc.base.TopBar;
import com.elralio.nfdc.base.TopBar.OnLeftAndRightClickListener;

public class HelpActivity extends Activity {

	WebView webview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		TopBar topBar = findViewById(R.id.topbar);
		topBar.setRightButtonVisibility(false);
		topBar.setOnLeftAndRightClickListener(new OnLeftAndRightClickListener() {
			
			@Override
			public void OnRightButtonClick() {
				
			}
			
			@Override
			public void OnLeftButtonClick() {
				finish();
				
			}
		});
		initWebView();
	}

	private void initWebView() {
		webview = findViewById(R.id.webview);
		// The network check only decides which source to load. A page that fails later is not
		// retried against the bundled copy.
		if (isConnectIsNomarl()) {
			webview.loadUrl("https://app.example/nfdc/webhelp/index.html");
		} else {
			webview.loadUrl("file:///android_asset/webHelp/index.html");
		}
		
		// Loading each clicked URL here and returning true keeps navigation inside this WebView.
		webview.setWebViewClient(new WebViewClient(){ 
            @Override 
            public boolean shouldOverrideUrlLoading(WebView view, String url) { 
               //设置点击网页里面的链接还是在当前的WebView里跳转 
                
                view.loadUrl(url); 
               return true; 
            } 
         });
		
		WebSettings webSettings = webview.getSettings();  
	    // JavaScript is turned on and the page is laid out to fit the screen width, with pinch
	    // zoom and built-in zoom controls enabled.
	    webSettings.setJavaScriptEnabled(true);  
	    webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);  
	    webSettings.setLoadWithOverviewMode(true);  
	    webSettings.setSupportZoom(true);  
	    webSettings.setUseWideViewPort(true);  
	    webSettings.setBuiltInZoomControls(true);  
		
		
	}
	
	/**
	 * Returns true when there is an active network that reports itself available, and logs its
	 * type name. It does not test whether the server can actually be reached.
	 */
	private boolean isConnectIsNomarl() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			String name = info.getTypeName();
			Log.i("通了没！", "当前网络名称：" + name);
			
			return true;
		} else {
			Log.i("通了没！", "没有可用网络");
			
			return false;
		}
				
	}
	
}
