/*
 * Stand-in for Basecamp's Turbolinks Android library, which no registry serves: the view in which
 * a TurbolinksSession shows its WebView.
 */
package com.basecamp.turbolinks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class TurbolinksView extends FrameLayout {
    public TurbolinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void showWebView(WebView webView) {
        if (webView.getParent() == this) return;
        if (webView.getParent() != null) ((ViewGroup) webView.getParent()).removeView(webView);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
