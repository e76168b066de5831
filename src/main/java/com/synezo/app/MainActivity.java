/*
 * Hosts the single WebView page and owns the native resources that the bridge classes reach
 * through its public fields. onCreate builds the view, attaches the clients and both JavaScript
 * interfaces, creates the video recorder and billing, then loads the bundled index.html; onDestroy
 * releases those resources. Permission answers and file chooser picks from the system are passed
 * on to the pending WebView callbacks kept in fields, which are then cleared. Static helpers quote
 * strings for scripts and push the billing-unavailable result, deferring it until the page has
 * loaded.
 */
package com.synezo.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

import app.webbridge.BackPressHandler;
import app.webbridge.InsetPadding;
import app.webbridge.JsCallbackTask;
import app.webbridge.JsEvalTask;
import app.webbridge.MainChromeClient;
import app.webbridge.MainWebViewClient;
import app.webbridge.NativeBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The WebView shell: loads the page and hands it the native side as the JavaScript interfaces
 * Android (NativeBridge) and NativeAudio. The fields are the state the bridge classes share.
 */
public class MainActivity extends ComponentActivity {
    public WebView webView;
    public WebView printWebView;
    public MediaRecorder audioRecorder;
    public File audioFile;
    public NativeVideoRecorder videoRecorder;
    public BazaarBilling billing;
    public NativeTuner tuner;
    /**
     * Held until onRequestPermissionsResult answers it, then cleared.
     */
    public PermissionRequest pendingPermissionRequest;
    /**
     * Answered once by onActivityResult, which then clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public boolean pageLoaded;
    public String pendingScript;
    public long lastBackPressTime;

    private NativeAudio nativeAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new MainChromeClient(this));
        nativeAudio = new NativeAudio(this);
        // Interfaces are registered before loadUrl below, since the WebView exposes injected
        // objects only to pages loaded afterwards.
        webView.addJavascriptInterface(new NativeBridge(this), "Android");
        webView.addJavascriptInterface(nativeAudio, "NativeAudio");
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        getOnBackPressedDispatcher().addCallback(this, new BackPressHandler(this));
        // InsetPadding gets 0 on Android 11 (R) and later, 1 on older versions.
        root.setOnApplyWindowInsetsListener(new InsetPadding(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 0 : 1));
        videoRecorder = new NativeVideoRecorder(this, root);
        billing = new BazaarBilling(this);
        // Billing connects before the page loads; a verification failure arriving earlier is
        // parked in pendingScript.
        billing.connect();

        webView.loadUrl("file:///android_asset/index.html");
    }

    public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Request code 1 comes from Permissions.requestPermissions.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored here, after the super call.
        if (requestCode != 1) return;
        // The field is cleared before answering, so each WebView request is granted or denied
        // once.
        PermissionRequest request = pendingPermissionRequest;
        pendingPermissionRequest = null;
        if (request != null) {
            List<String> granted = new ArrayList<>();
            // A requested resource is granted only if its permission is held now: audio capture
            // needs RECORD_AUDIO, video capture needs CAMERA, and other resources are dropped. For
            // example, audio and video requested with only the mic allowed grants just audio; with
            // neither held, the request is denied.
            for (String resource : request.getResources()) {
                if ((PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && hasPermission(Manifest.permission.RECORD_AUDIO))
                        || (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && hasPermission(Manifest.permission.CAMERA))) {
                    granted.add(resource);
                }
            }
            if (granted.isEmpty()) request.deny();
            else request.grant(granted.toArray(new String[0]));
        }
        // An empty result array counts as not granted.
        boolean allGranted = grantResults.length > 0;
        boolean permanentlyDenied = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                // A denial with no rationale to show counts as permanent, and the page is told
                // through JsCallbackTask 0; a denial that can still be asked again posts nothing.
                if (!shouldShowRequestPermissionRationale(permissions[i])) permanentlyDenied = true;
            }
        }
        if (allGranted) webView.post(new JsCallbackTask(this, 1));
        else if (permanentlyDenied) webView.post(new JsCallbackTask(this, 0));
    }

    // Request code 2 comes from MainChromeClient's file chooser.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 2 || filePathCallback == null) return;
        // parseResult gives null for a cancelled pick; clearing the callback keeps a later result
        // from answering it again.
        filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        filePathCallback = null;
    }

    @Override
    protected void onDestroy() {
        // Each resource is null-checked because tuner and audioRecorder are not set in onCreate.
        if (tuner != null) tuner.stop();
        if (videoRecorder != null) videoRecorder.releaseQuietly();
        if (audioRecorder != null) {
            try { audioRecorder.release(); } catch (Exception ignored) {}
            audioRecorder = null;
        }
        if (nativeAudio != null) nativeAudio.release();
        if (billing != null) billing.disconnect();
        super.onDestroy();
    }

    // A JavaScript literal: null, or the quoted string.
    public static String toJsLiteral(String value) {
        // JSONObject.quote adds quotes and escapes, e.g. a"b becomes "a\"b", so the value can be
        // spliced into a script as a string.
        return value == null ? "null" : JSONObject.quote(value);
    }

    public static void reload(MainActivity activity) {
        if (activity.webView != null) activity.webView.reload();
    }

    // Tells the page that the store cannot verify; before the page has loaded, the script waits
    // in pendingScript for MainWebViewClient.
    public static void handleBillingUnavailable(MainActivity activity) {
        if (activity.webView == null) return;
        // The posted JsEvalTask yields the same onBazaarVerify(false) call, as BridgeJobsTest
        // checks for both paths.
        if (activity.pageLoaded) activity.webView.post(new JsEvalTask(activity, "false", 1));
        else activity.pendingScript = "if(window.onBazaarVerify)window.onBazaarVerify(false);";
    }
}
