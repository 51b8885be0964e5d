package com.skobbler.ngx.map;

import android.view.View;

/**
 * Stand-in for the Skobbler map SDK's SKAnnotationView, written from this app's calls: the custom
 * view drawn for an annotation and its reuse identifier.
 */
public class SKAnnotationView {

    private View view;
    private String reuseIdentifier;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setReuseIdentifierWithId(String reuseIdentifier) {
        this.reuseIdentifier = reuseIdentifier;
    }
}
