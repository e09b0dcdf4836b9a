/*
 * Stand-in for the APICloud engine, which no registry serves: the base class of a native module,
 * with only the members the modules call.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mWebView.getPage().startActivityForResult(intent, requestCode);
    }

    /** The engine hands the result of an activity this module started back here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Unlike the engine, this ignores fixedOn and fixed.
     */
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
        ((ViewGroup) mWebView.getPage().findViewById(android.R.id.content)).addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }
}
