/*
 * Checks the state MainActivity is in after AppTestBase launches it. Its WebView has JavaScript
 * enabled, has loaded the bundled index page, and exposes a NativeAudio object alongside the
 * Android bridge held by the base class.
 */
package com.synezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

// The start: MainActivity launched as Android would, the page loaded and both interfaces registered.
public class MainActivityStartTest extends AppTestBase {
    @Test
    public void startLoadsThePageWithBothInterfaces() {
        ShadowWebView web = shadowOf(activity.webView);
        Object audio = web.getJavascriptInterface("NativeAudio");
        // Prints the loaded URL and both interface classes, so the test output shows what the
        // start produced.
        System.out.println("MainActivity loaded " + web.getLastLoadedUrl()
                + " with interfaces Android=" + bridge.getClass().getName()
                + ", NativeAudio=" + audio.getClass().getName());
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        // The object the page sees as NativeAudio must be the app's NativeAudio class.
        assertTrue(audio instanceof NativeAudio);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    }
}
