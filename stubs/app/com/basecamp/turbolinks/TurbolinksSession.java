/*
 * Stand-in for Basecamp's Turbolinks Android library, which no registry serves. The default
 * session keeps one WebView, shared by the screens that visit in it: a visit loads the location and
 * shows the WebView in the given view, links load in place, and the page's end and an HTTP error of
 * the page reach the adapter.
 */
package com.basecamp.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TurbolinksSession {
    private static TurbolinksSession defaultInstance;

    private final WebView webView;
    private Activity activity;
    private TurbolinksAdapter adapter;
    private TurbolinksView view;

    private TurbolinksSession(Context context) {
        webView = new WebView(context.getApplicationContext());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                if (adapter != null) adapter.visitCompleted();
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {
                if (adapter != null && request.isForMainFrame()) {
                    adapter.requestFailedWithStatusCode(response.getStatusCode());
                }
            }
        });
    }

    public static TurbolinksSession getDefault(Context context) {
        if (defaultInstance == null) defaultInstance = new TurbolinksSession(context);
        return defaultInstance;
    }

    public static void resetDefault() {
        defaultInstance = null;
    }

    public WebView getWebView() {
        return webView;
    }

    public Activity getActivity() {
        return activity;
    }

    public TurbolinksSession activity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public TurbolinksSession adapter(TurbolinksAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public TurbolinksSession view(TurbolinksView view) {
        this.view = view;
        return this;
    }

    /** This stand-in keeps no snapshots: a restored visit loads the page again. */
    public TurbolinksSession restoreWithCachedSnapshot(boolean restoreWithCachedSnapshot) {
        return this;
    }

    public void visit(String location) {
        view.showWebView(webView);
        webView.loadUrl(location);
    }
}
