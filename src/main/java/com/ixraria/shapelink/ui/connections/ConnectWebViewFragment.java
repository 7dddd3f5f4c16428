/*
 * Loads a connect page in the fragment's WebView and reports its outcome to the host activity.
 * Setup enables JavaScript, fills the {user_token} and {culture} placeholders of the intent's
 * "url" extra from stored preferences and loads the page. onPageChanged then checks each new URL
 * for a result suffix.
 */
package com.ixraria.shapelink.ui.connections;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixraria.shapelink.logic.service.ShapeLinkService;
import com.ixraria.shapelink.ui.statistics.WebViewSupportFragment;
import com.ixraria.shapelink.ui.util.Log;

public class ConnectWebViewFragment extends WebViewSupportFragment {
	
	private WebView webView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated( savedInstanceState );
	    webView = getWebView();
	    WebSettings s = webView.getSettings();
	    s.setJavaScriptEnabled(true);
	    
	    String ua = s.getUserAgentString();
	    // Removes every "wv" substring from the default user agent before any page is loaded.
	    s.setUserAgentString(ua.replace("wv", ""));
	    
	    webView.setWebChromeClient(new WebChromeClient());
	    String urlTemplate = getActivity().getIntent().getStringExtra("url");
	    // Without a "url" extra no page is loaded.
	    if(urlTemplate != null) {
	    	String url = urlTemplate.replace("{user_token}", getUserToken()).replace("{culture}", getCulture());
	    	// the template is logged so the user token stays out of the log
	    	Log.out("loading url: " + urlTemplate);
	    	webView.loadUrl(url);
	    }
    }
	
	private String getUserToken() {
		return ShapeLinkService.getPreferences().getString("webview_token", null);
	}
	
	private String getCulture() {
		// Falls back to "sv" when no culture is stored.
		return ShapeLinkService.getPreferences().getString("culture", "sv");
	}
	
    public static ConnectWebViewFragment newInstance() {
    	return new ConnectWebViewFragment();
    }

	@Override
	protected void onPageChanged(WebView view, String url, Bitmap favicon) {
		// Only the URL's ending decides the outcome: ".../_auth_ok/" gives RESULT_OK and
		// ".../_auth_failed/" gives RESULT_CANCELED, and either one closes the activity; any other
		// URL leaves it open.
		if(url.endsWith("_auth_ok/")){
			// user has connected
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		} else if(url.endsWith("_auth_failed/")){
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
		}
	}

}
