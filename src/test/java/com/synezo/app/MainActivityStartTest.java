package com.synezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.webbridge.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// The start: MainActivity launched as Android would, the page loaded and both interfaces registered.
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startLoadsThePageWithBothInterfaces() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        Object bridge = web.getJavascriptInterface("Android");
        Object audio = web.getJavascriptInterface("NativeAudio");
        System.out.println("MainActivity loaded " + web.getLastLoadedUrl()
                + " with interfaces Android=" + bridge.getClass().getName()
                + ", NativeAudio=" + audio.getClass().getName());
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertTrue(bridge instanceof NativeBridge);
        assertTrue(audio instanceof NativeAudio);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    }
}
