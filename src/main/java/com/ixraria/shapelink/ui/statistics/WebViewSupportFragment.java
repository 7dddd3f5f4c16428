/*
 * Hosts a WebView built in code as the fragment's whole view and reports each page start to the
 * subclass through onPageChanged. The view exists only after onCreateView has run, so getWebView
 * returns null before then.
 */
package com.ixraria.shapelink.ui.statistics;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * A fragment showing a WebView, told of each page it opens.
 */
public abstract class WebViewSupportFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs after the default handling on every page start, so the subclass sees each
                // URL the view begins to load.
                onPageChanged(view, url, favicon);
            }
        });
        return webView;
    }

    public WebView getWebView() {
        return webView;
    }

    protected abstract void onPageChanged(WebView view, String url, Bitmap favicon);
}
