/*
 * Drives NativeBridge methods directly and checks what reaches the page, the started activities,
 * the download manager, the vibrator and toasts under Robolectric. Most checks compare the last
 * script evaluated on the WebView, which relies on js() draining the main looper first. The update
 * tests move a shadow download through running, successful and failed states. The purchase test
 * swaps a recording BazaarBilling subclass into the activity's billing field. Device info checks
 * read build values, secure settings, the install source and assets.
 */
package com.synezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResultRegistry;

import app.webbridge.FailureCallback;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

// Jobs 11, 12 and 17 to 19: in-app update, vibration, the store stand-in, the ad stand-in and device info.
public class BridgeJobsTest extends AppTestBase {
    /**
     * Prefix of every update-status script; the status word follows in quotes.
     */
    static final String UPDATE = "window.__mkUpd&&window.__mkUpd(";
    /**
     * Messages the bridge reports for purchases and subscriptions, compared verbatim.
     */
    static final String UNPAID = "\u067e\u0631\u062f\u0627\u062e\u062a \u0641\u0631\u0648\u0634\u06af\u0627\u0647\u06cc \u062f\u0631 \u0646\u0633\u062e\u0647 \u0633\u0627\u06cc\u062a \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a.";
    static final String NO_SUBSCRIPTION = "\u0627\u0634\u062a\u0631\u0627\u06a9 \u0641\u0631\u0648\u0634\u06af\u0627\u0647\u06cc \u062f\u0631 \u0646\u0633\u062e\u0647 \u0633\u0627\u06cc\u062a \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a.";

    @Test
    public void anUpdateWithoutTheInstallRightAsksForIt() {
        // Without setCanRequestPackageInstalls(true), which startDownload sets, the bridge reports
        // need_perm and opens the unknown-sources settings for this package.
        bridge.downloadAndInstall("https://x.org/u.apk", "2.16");
        assertEquals(UPDATE + "\"need_perm\")", js());
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.synezo.app", settings.getDataString());
        // An empty URL starts nothing.
        bridge.downloadAndInstall("", "x");
        assertNull(nextStarted());
    }

    private ShadowDownloadManager.ShadowRequest startDownload() {
        // The reset makes this download request 0, so its id matches the 0L sent in the completion
        // broadcasts.
        ShadowDownloadManager.reset();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge.downloadAndInstall("https://x.org/u.apk", "2.16");
        assertEquals(UPDATE + "\"start\")", js());
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        return shadowOf(request);
    }

    @Test
    public void anUpdateDownloadsReportsProgressAndInstalls() throws Exception {
        ShadowDownloadManager.ShadowRequest request = startDownload();
        File apk = new File(activity.getExternalFilesDir(null), "updates/update.apk");
        assertEquals(android.net.Uri.fromFile(apk), request.getDestination());
        assertEquals("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc 2.16", request.getTitle().toString());
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        // Advancing the main looper 500 ms lets delayed progress checks run; 50 of 200 bytes is
        // reported as progress 25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(UPDATE + "\"progress:25\")", js());

        // The apk exists at the requested destination before completion is broadcast.
        apk.getParentFile().mkdirs();
        java.nio.file.Files.write(apk.toPath(), new byte[] {1, 2});
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request.setBytesSoFar(200);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertEquals(UPDATE + "\"install\")", js());
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Install uses the FileProvider content URI for updates/update.apk, not a file URI.
        assertEquals("content://com.synezo.app.provider/updates/update.apk", install.getDataString());
    }

    @Test
    public void aFailedDownloadReportsAnError() {
        ShadowDownloadManager.ShadowRequest request = startDownload();
        request.setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UPDATE + "\"error\")", js());
        assertNull(nextStarted());
    }

    @Test
    public void vibrateRunsOneShotOfTheGivenLength() {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // Zero is passed through: the vibrator records 0 ms.
        bridge.vibrate(0);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        bridge.vibrate(120);
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    // The store stand-in as the app has it, noting the subscription asked for.
    static class NotingBilling extends BazaarBilling {
        /**
         * Last product id passed to subscribePro.
         */
        String asked;
        /**
         * No activity is passed, since only subscribePro is exercised.
         */
        NotingBilling() { super(null); }
        @Override public void subscribePro(Activity a, ActivityResultRegistry r, String kind, FailureCallback f) {
            asked = kind;
            super.subscribePro(a, r, kind, f);
        }
    }

    @Test
    public void purchasesAreAnsweredUnpaid() {
        bridge.buyPro();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u062f\u0631 \u062d\u0627\u0644"));
        assertEquals("if(window.onPurchaseResult)window.onPurchaseResult(false,null,\"" + UNPAID + "\");", js());
        NotingBilling billing = new NotingBilling();
        activity.billing = billing;
        bridge.subscribePro("6m");
        // Plan codes map to product ids: 6m and 1y get their own suffixes, and null falls back to
        // the 3m id.
        assertEquals("noteland_sub_6m", billing.asked);
        // The page receives the plan as sub-6m along with the failure message.
        assertEquals("if(window.onPurchaseResult)window.onPurchaseResult(false,\"sub-6m\",\"" + NO_SUBSCRIPTION + "\");", js());
        bridge.subscribePro("1y");
        assertEquals("noteland_sub_1year", billing.asked);
        bridge.subscribePro(null);
        assertEquals("noteland_sub_3m", billing.asked);
    }

    @Test
    public void restoreTriesTheSubscriptionAndReportsTheFirstFailure() {
        // With billing present, restore reports one message; with billing null, it reports a
        // different one.
        bridge.restorePurchase();
        assertEquals("if(window.onPurchaseRestored)window.onPurchaseRestored(false,null,\"\u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0641\u0631\u0648\u0634\u06af\u0627\u0647\u06cc \u062f\u0631 \u0646\u0633\u062e\u0647 \u0633\u0627\u06cc\u062a \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a.\");", js());
        activity.billing = null;
        bridge.restorePurchase();
        assertEquals("if(window.onPurchaseRestored)window.onPurchaseRestored(false,null,\"\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0628\u0627\u0632\u0627\u0631 \u0622\u0645\u0627\u062f\u0647 \u0646\u06cc\u0633\u062a\");", js());
    }

    @Test
    public void verifyingWithoutTheStoreTellsThePageOnceItHasLoaded() {
        bridge.verifyBazaarPurchaseSilent();
        // The page has not finished loading, so nothing runs yet; onPageFinished then runs the
        // parked script.
        assertNull(js());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "file:///android_asset/index.html");
        assertEquals("if(window.onBazaarVerify)window.onBazaarVerify(false);", js());
        // Evaluating an empty script replaces the recorded one, so the next assertion sees only
        // what verifyBazaarSubscriptionSilent posts.
        activity.webView.evaluateJavascript("", null);
        bridge.verifyBazaarSubscriptionSilent();
        assertEquals("if(window.onBazaarVerify)window.onBazaarVerify(false);", js());
    }

    @Test
    public void theVideoAdCompletesAtOnce() {
        bridge.showVideoAd();
        assertEquals("if(window.onVideoAdComplete)window.onVideoAdComplete();", js());
    }

    @Test
    public void deviceInfo() throws Exception {
        // Version values come from the build configuration of the app under test.
        assertEquals("2.15", bridge.getVersionName());
        assertEquals(100067, bridge.getVersionCode());
        // noid is returned while ANDROID_ID is unset.
        assertEquals("noid", bridge.getAndroidId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        assertEquals("a1", bridge.getAndroidId());
        // The fingerprint is id, manufacturer, model and brand joined by colons.
        assertEquals("a1:" + Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.BRAND, bridge.getDeviceFingerprint());
        // No install source yields an empty string, not null.
        assertEquals("", bridge.getInstaller());
        shadowOf(activity.getPackageManager()).setInstallSourceInfo("com.synezo.app", "com.example.store", "com.example.store");
        assertEquals("com.example.store", bridge.getInstaller());
        byte[] page;
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("index.html")) { page = in.readAllBytes(); }
        // Assets come back as NO_WRAP Base64; a missing asset gives null.
        assertEquals(Base64.encodeToString(page, Base64.NO_WRAP), bridge.readAssetBase64("index.html"));
        assertNull(bridge.readAssetBase64("missing.bin"));
        assertTrue(bridge.isNativeAudioRec() && bridge.isNativeVideoRec());
    }
}
