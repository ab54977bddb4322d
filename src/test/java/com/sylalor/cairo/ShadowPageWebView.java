/*
 * Extends Robolectric's WebView shadow by recording each evaluated script in a static list, then
 * handing it on to the normal shadow behaviour.
 */
package com.sylalor.cairo;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The page's side of the WebView: keeps every script the bridge sends it, in order. */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    /**
     * Static and synchronized, so one list is shared by every WebView and thread; nothing here
     * clears it.
     */
    static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Recorded before delegating, so the script is kept even if the superclass call throws.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
