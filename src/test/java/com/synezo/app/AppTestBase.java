package com.synezo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.webbridge.NativeBridge;

import java.util.Map;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

// MainActivity launched under Robolectric, and the Android interface taken from its WebView as the page sees it.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected NativeBridge bridge;

    @Before
    public void launch() {
        // FileProvider keeps the folders of the first test's app for good; each test has new ones.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (NativeBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    // The last script the native side ran on the page, once the main thread has caught up.
    protected String js() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    // Waits for work on background threads, running the main thread meanwhile.
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    // Waits for a script that the native side posts from now on.
    protected void awaitJs(String part) throws InterruptedException {
        activity.webView.evaluateJavascript("", null);
        await(() -> String.valueOf(js()).contains(part));
    }

    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
