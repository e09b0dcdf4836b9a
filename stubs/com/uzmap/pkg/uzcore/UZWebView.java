/*
 * Stand-in for the APICloud engine, which no registry serves: the web view a module is created
 * with. It gives the module its page, an Android Activity.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZWebView {

    private final Activity page;

    public UZWebView(Activity page) {
        this.page = page;
    }

    public Activity getPage() {
        return page;
    }
}
