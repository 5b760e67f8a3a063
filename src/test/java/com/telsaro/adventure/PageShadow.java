package com.telsaro.adventure;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of the WebView: keeps the names of the objects the app exposes to it and every
 * script the app posts to it, in order.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {

    public final List<String> exposed = new ArrayList<>();
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        // Each name is recorded before delegating, so the WebView behaves as usual.
        exposed.add(name);
        super.addJavascriptInterface(object, name);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Scripts are kept in the order they are posted; the page still gets each one.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
