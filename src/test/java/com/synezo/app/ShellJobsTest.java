/*
 * Covers the activity's behavior around the WebView. This includes the back-press exchange with
 * the page, which links leave the app, a script held until the page loads, Android and page
 * permission requests, the file chooser and the settings shortcut. Tests act through the WebView's
 * shadowed clients, the back dispatcher and the permission-result callback. They then check
 * started intents, toasts, evaluated scripts and the activity's pending fields. The file-chooser
 * test puts a proxy WebView provider into a static field and clears it in finally, so other tests
 * see no provider there.
 */
package com.synezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Jobs 2 to 5: back, links and page load, permissions, the file chooser, and the settings screen.
public class ShellJobsTest extends AppTestBase {
    /**
     * The permission set the microphone requests are expected to ask for, under request code 1.
     */
    static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO};

    // What the page's media request was answered.
    static class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) { this.resources = resources; }
        /**
         * Gives the request the origin of the bundled asset folder, where the app's page is loaded
         * from.
         */
        @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @SuppressWarnings("unchecked")
    private ValueCallback<String> pressBack() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("(window.mkOnBack&&window.mkOnBack())||'exit'", js());
        return shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
    }

    @Test
    public void backAsksThePageThenLeavesOnASecondPressWithinTwoSeconds() {
        // An answer other than exit keeps the app open and shows no toast.
        pressBack().onReceiveValue("\"handled\"");
        assertNull(ShadowToast.getLatestToast());
        // The first "exit" answer only shows a toast; the activity keeps running.
        pressBack().onReceiveValue("\"exit\"");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c"));
        assertFalse(activity.isFinishing());
        // A "null" answer to a second press within two seconds of the warning finishes the
        // activity.
        pressBack().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTwoSecondsOnlyWarnsAgain() {
        // Moving the last press 2.5 s into the past puts it outside the two-second window. The
        // press only warns again, and the single toast counted is this one.
        activity.lastBackPressTime = System.currentTimeMillis() - 2500;
        pressBack().onReceiveValue("\"exit\"");
        assertFalse(activity.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void outsideLinksLeaveTheWebViewAndAssetsLoadInIt() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Mail, phone, SMS and web links are each handed to an ACTION_VIEW intent carrying the
        // same URL, and the WebView does not load them.
        for (String url : new String[] {"mailto:a@b.c", "tel:123", "sms:123", "http://x.org/", "https://x.org/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webView, request(url)));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // Asset URLs stay in the WebView and start no activity.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("file:///android_asset/b.html")));
        assertNull(nextStarted());
    }

    private static WebResourceRequest request(String url) {
        // The proxy answers every method with the parsed URI, so getUrl yields the test's URL.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void aScriptHeldUntilThePageHasLoadedRunsOnce() {
        // A script set before the page loads runs when loading finishes. The field is then
        // cleared, so the script runs only once.
        activity.pendingScript = "held()";
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "file:///android_asset/index.html");
        assertEquals("held()", js());
        assertTrue(activity.pageLoaded);
        assertNull(activity.pendingScript);
    }

    @Test
    public void theBridgeAsksOnlyForWhatIsNotHeld() {
        ShadowActivity shadow = shadowOf(activity);
        // The microphone is asked for under code 1. Once it is granted, the video request asks
        // only for the camera.
        bridge.requestPermissions();
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(AUDIO, shadow.getLastRequestedPermission().requestedPermissions);
        grant(Manifest.permission.RECORD_AUDIO);
        bridge.requestPermissionsForVideo();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        grant(Manifest.permission.CAMERA);
        // Clearing the recorded request lets the null check below show that no request is made
        // when both permissions are held.
        ReflectionHelpers.setField(shadow, "lastRequestedPermission", null);
        bridge.requestPermissionsForVideo();
        assertNull(shadow.getLastRequestedPermission());
    }

    @Test
    public void aPageMediaRequestIsGrantedAtOnceWhenHeld() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        PageRequest request = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // With both permissions held, the page gets every resource it asked for at once, and
        // nothing is left pending.
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(request);
        assertArrayEquals(request.resources, request.granted);
        assertNull(activity.pendingPermissionRequest);
    }

    @Test
    public void aPageMediaRequestWaitsForAndroidThenIsGranted() {
        PageRequest request = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Without the permission, the page request is kept pending while Android is asked for the
        // microphone. The grant result under code 1 then grants the page request, clears it and
        // notifies the page.
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(request);
        assertSame(request, activity.pendingPermissionRequest);
        assertArrayEquals(AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grant(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, AUDIO, new int[] {PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(request.resources, request.granted);
        assertNull(activity.pendingPermissionRequest);
        assertEquals("if(window.onPermissionsGranted)onPermissionsGranted()", js());
    }

    @Test
    public void aRefusedPermissionDeniesThePageRequest() {
        PageRequest request = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(request);
        // A refusal denies the pending page request and calls the page's permanently-denied hook.
        activity.onRequestPermissionsResult(1, AUDIO, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(request.denied);
        assertEquals("if(window.onPermissionsPermanentlyDenied)onPermissionsPermanentlyDenied()", js());
    }

    @Test
    public void aRequestThePageCancelsIsDropped() {
        PageRequest request = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        chrome.onPermissionRequest(request);
        // The cancel clears the pending request.
        chrome.onPermissionRequestCanceled(request);
        assertNull(activity.pendingPermissionRequest);
    }

    // The WebView provider that parses the chooser's result is the host's; this one reads the intent's data.
    private static void installWebViewProvider() throws ClassNotFoundException {
        Class<?> factory = Class.forName("android.webkit.WebViewFactoryProvider");
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        // The parser returns the result intent's data as a one-element array when the result is
        // RESULT_OK and an intent is present, and null otherwise. The provider proxy returns this
        // parser for any call.
        Object parser = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[] {statics},
                (p, m, a) -> (int) a[0] == Activity.RESULT_OK && a[1] != null ? new Uri[] {((Intent) a[1]).getData()} : null);
        Object provider = Proxy.newProxyInstance(factory.getClassLoader(), new Class<?>[] {factory}, (p, m, a) -> parser);
        // WebViewFactory reads its provider from this static field, so the proxy takes the place
        // of the host's.
        ReflectionHelpers.setStaticField(android.webkit.WebViewFactory.class, "sProviderInstance", provider);
    }

    @Test
    public void theFileChooserHandsThePickedUriToThePage() throws Exception {
        installWebViewProvider();
        try {
            List<Uri[]> received = new ArrayList<>();
            WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
                @Override public int getMode() { return MODE_OPEN; }
                @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
                @Override public boolean isCaptureEnabled() { return false; }
                @Override public CharSequence getTitle() { return null; }
                @Override public String getFilenameHint() { return null; }
                @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            };
            WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
            WebView web = activity.webView;
            // Opening a second chooser while one is pending makes the first callback receive null,
            // as checked below.
            assertTrue(chrome.onShowFileChooser(web, received::add, params));
            assertTrue(chrome.onShowFileChooser(web, received::add, params));
            assertNull(received.get(0));
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            // The picker is started for a result under request code 2.
            assertEquals(2, picker.requestCode);
            Uri picked = Uri.parse("content://docs/1");
            // The picked URI reaches the second callback, and the activity's callback field is
            // cleared.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
            assertArrayEquals(new Uri[] {picked}, received.get(1));
            assertNull(activity.filePathCallback);

            chrome.onShowFileChooser(web, received::add, params);
            // A cancelled pick with no intent delivers null to the page.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertNull(received.get(2));
        } finally {
            // Resetting the field stops the proxy provider from reaching later tests.
            ReflectionHelpers.setStaticField(android.webkit.WebViewFactory.class, "sProviderInstance", null);
        }
    }

    @Test
    public void openSettingsShowsTheAppDetails() {
        // openSettings starts the app-details settings screen for this app's own package, through
        // a package: URI.
        bridge.openSettings();
        Intent settings = nextStarted();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.synezo.app", settings.getDataString());
    }
}
