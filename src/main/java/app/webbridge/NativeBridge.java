/*
 * Exposes native features to the web page in MainActivity's WebView: listing and deleting files in
 * a Downloads subfolder, audio and video recording, vibration, the tuner, printing, sharing,
 * billing and device details. Methods marked @JavascriptInterface are called on a WebView
 * background thread, so work that touches views is moved with runOnUiThread or webView.post, and
 * slow file work gets its own Thread. That deferred work lives in task classes picked by an
 * integer action code, and those calls return nothing to the page directly. Mutable state lives on
 * the activity: audioRecorder, audioFile, videoRecorder, tuner and billing.
 */
package app.webbridge;

import android.Manifest;
import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.synezo.app.MainActivity;
import com.synezo.app.NativeTuner;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeBridge {
    /**
     * Owning activity. The bridge keeps no state of its own and reads or writes the activity's
     * shared fields instead.
     */
    public final MainActivity activity;

    public NativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void showVideoAd() {
        // Returns before the page is attached. Otherwise it posts event 2, which JsCallbackTask
        // handles as its default case by calling window.onVideoAdComplete, so the page is told the
        // ad finished right away.
        if (activity.webView == null) return;
        activity.webView.post(new JsCallbackTask(activity, 2));
    }

    @JavascriptInterface public void saveAutoBackup(String json) {
        // Runs on a fresh thread so the JavaScript call returns at once. FileTask with code 0
        // receives the JSON text.
        new Thread(new FileTask(this, json, 0)).start();
    }

    // ── /Download/synezo ──────────────────────────────────
    public static File getBackupDirectory() {
        // Only builds the path and does not create the folder. When the folder is missing,
        // listFiles returns null, and the listing methods check for that.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "synezo");
    }

    // Passes a status value to the page's window.__mkUpd handler, if present
    public final void dispatchUpdate(String value) {
        try { if (activity.webView == null) return;
        // JSONObject.quote turns value into an escaped, quoted string literal, so quotes or
        // newlines cannot break the script. For example, a"b becomes "a\"b". The && guard makes
        // the script do nothing when the page has no __mkUpd.
        String js = "window.__mkUpd&&window.__mkUpd(" + JSONObject.quote(value) + ")";
        // The built script goes to FileTask with code 5 on the WebView thread. Any exception is
        // swallowed, so a status update never throws into its caller.
        activity.webView.post(new FileTask(this, js, 5)); } catch (Exception ignored) {}
    }

    public final void requestRecordingPermissions(boolean withCamera) {
        // Runtime permission prompts exist only from API 23. Older versions grant permissions at
        // install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        ArrayList<String> perms = new ArrayList<>();
        if (Permissions.checkAudioPermission(activity) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.RECORD_AUDIO);
        }
        if (withCamera && Permissions.checkCameraPermission(activity) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.CAMERA);
        }
        // Only missing permissions are requested, and no dialog appears when all are held. For
        // example, with audio granted, camera missing and withCamera true, only CAMERA is
        // requested.
        if (!perms.isEmpty()) {
            Permissions.requestPermissions(activity, perms.toArray(new String[0]));
        }
    }

    @JavascriptInterface public String listClassRecordings() {
                JSONArray res = new JSONArray();
        try {
            // From Android 10, files in Downloads are found through MediaStore rather than by
            // reading the directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri coll = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                String[] proj = {MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.DATE_MODIFIED, MediaStore.Downloads.SIZE};
                String sel = MediaStore.Downloads.RELATIVE_PATH + " LIKE ?";
                // Matches any relative path that contains the folder name. The class_ prefix is
                // checked afterwards in Java.
                String[] args = {"%synezo%"};
                Cursor c = activity.getContentResolver().query(coll, proj, sel, args, null);
                if (c != null) {
                    int iName = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                    int iModified = c.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED);
                    int iSize = c.getColumnIndexOrThrow(MediaStore.Downloads.SIZE);
                    while (c.moveToNext()) {
                        String name = c.getString(iName);
                        if (name != null && name.startsWith("class_")) {
                            JSONObject o = new JSONObject();
                            o.put("name", name);
                            // MediaStore DATE_MODIFIED is in seconds. The legacy branch divides
                            // lastModified() milliseconds by 1000, so both branches report
                            // seconds.
                            o.put("modified", c.getLong(iModified));
                            o.put("size", c.getLong(iSize));
                            res.put(o);
                        }
                    }
                    c.close();
                }
            } else {
                // Before Android 10, the folder is read directly.
                File dir = getBackupDirectory();
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        String name = f.getName();
                        if (name.startsWith("class_")) {
                            JSONObject o = new JSONObject();
                            o.put("name", name);
                            o.put("modified", f.lastModified() / 1000);
                            o.put("size", f.length());
                            res.put(o);
                        }
                    }
                }
            }
        } catch (Exception e) { Log.e("SyneZo", "listClassRecordings", e); }
        // After a failure, entries gathered before it are still returned. The page always gets a
        // JSON array, which is "[]" when nothing matched.
        return res.toString();
    }

    @JavascriptInterface public String deleteRecording(String name) {
        try {
            // Only names with the class_ prefix may be deleted. A null name or any other name
            // returns err before storage is touched.
            if (name == null || !name.startsWith("class_")) return "err";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri coll = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                // Both the exact display name and the folder pattern must match. The result is ok
                // only when at least one row was removed.
                String sel = MediaStore.Downloads.DISPLAY_NAME + " = ? AND " + MediaStore.Downloads.RELATIVE_PATH + " LIKE ?";
                String[] args = {name, "%synezo%"};
                int deleted = activity.getContentResolver().delete(coll, sel, args);
                return deleted > 0 ? "ok" : "err";
            } else {
                File dir = getBackupDirectory();
                File file = new File(dir, name);
                // Canonicalising resolves the path, so class_a/b (parent class_a) or
                // class_/../../x (parent Downloads) ends up outside the backup folder and is
                // refused.
                File parent = file.getCanonicalFile().getParentFile();
                if (parent == null || !parent.equals(dir.getCanonicalFile())) return "err";
                // A file that does not exist reports err without a delete attempt.
                return (file.exists() && file.delete()) ? "ok" : "err";
            }
        } catch (Exception e) { Log.e("SyneZo", "deleteRecording", e); return "err"; }
    }

    @JavascriptInterface public void readRecording(String name) {
        // Reading happens off the WebView thread in FileTask with code 3. Since nothing is
        // returned, any result must come back to the page asynchronously.
        new Thread(new FileTask(this, name, 3)).start();
    }

    /**
     * Lists files the same way as listClassRecordings, with seconds-based times, but keeps names
     * that start with the backup prefix instead of class_.
     */
    @JavascriptInterface public String listBackups() {
                JSONArray res = new JSONArray();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri coll = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                String[] proj = {MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.DATE_MODIFIED, MediaStore.Downloads.SIZE};
                String sel = MediaStore.Downloads.RELATIVE_PATH + " LIKE ?";
                String[] args = {"%synezo%"};
                Cursor c = activity.getContentResolver().query(coll, proj, sel, args, null);
                if (c != null) {
                    int iName = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                    int iModified = c.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED);
                    int iSize = c.getColumnIndexOrThrow(MediaStore.Downloads.SIZE);
                    while (c.moveToNext()) {
                        String name = c.getString(iName);
                        if (name != null && name.startsWith("synezo-backup")) {
                            JSONObject o = new JSONObject();
                            o.put("name", name);
                            o.put("modified", c.getLong(iModified));
                            o.put("size", c.getLong(iSize));
                            res.put(o);
                        }
                    }
                    c.close();
                }
            } else {
                File dir = getBackupDirectory();
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        String name = f.getName();
                        if (name.startsWith("synezo-backup")) {
                            JSONObject o = new JSONObject();
                            o.put("name", name);
                            o.put("modified", f.lastModified() / 1000);
                            o.put("size", f.length());
                            res.put(o);
                        }
                    }
                }
            }
        } catch (Exception e) { Log.e("SyneZo", "listBackups", e); }
        return res.toString();
    }

    @JavascriptInterface public void openUrl(String url) {
        // A null URL is ignored. Any other URL is handled by FileTask with code 2 on the UI
        // thread.
        if (url == null) return;
        activity.runOnUiThread(new FileTask(this, url, 2));
    }

    @JavascriptInterface
    public void downloadAndInstall(String url, String name) {
        // A null or empty URL is dropped before any UI work is scheduled.
        if (url == null || url.isEmpty()) return;
        activity.runOnUiThread(new MainActionTask(this, url, name, 1));
    }

    @JavascriptInterface public void printPage(String title) {
        activity.runOnUiThread(new FileTask(this, title, 1));
    }


    // ── Print raw HTML string ──────────────────────────
    @JavascriptInterface public void printHTML(String html, String jobName) {
        // MainActionTask receives jobName first and html second, the reverse of this method's
        // parameter order.
        activity.runOnUiThread(new MainActionTask(this, jobName, html, 2));
    }

    @JavascriptInterface public void shareFile(String b64, String mime, String name) {
        // FileExportTask receives name before mime here, the same order openFile uses. Code 1 runs
        // on the UI thread.
        activity.runOnUiThread(new FileExportTask(this, b64, name, mime, 1));
    }

    @JavascriptInterface public void shareText(String text, String title) {
        activity.runOnUiThread(new MainActionTask(this, text, title, 3));
    }

    @JavascriptInterface public void saveToDownloads(String b64, String mime, String filename) {
        // This path runs on its own thread and passes mime before filename, with code 0.
        new Thread(new FileExportTask(this, b64, mime, filename, 0)).start();
    }

    // ── Device vibration ──────────
    @JavascriptInterface
    public void vibrate(int ms) {
        // Zero or negative durations do nothing.
        if (ms <= 0) return;
        Context ctx = activity;
        try {
            android.os.Vibrator vib;
            // From API 31 the default vibrator comes from VibratorManager. Either lookup may yield
            // null, which the check below handles.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                android.os.VibratorManager vm = (android.os.VibratorManager)
                        ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vib = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                vib = (android.os.Vibrator)
                        ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vib == null || !vib.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a VibrationEffect built by SystemHelper is used. Older versions fall
                // back to the millisecond overload.
                vib.vibrate(SystemHelper.oneShotVibration(ms));
            } else {
                vib.vibrate(ms);
            }
        } catch (Throwable t) {
            // Any failure, such as a SecurityException when the vibrate permission is missing, is
            // only logged.
            Log.w("SyneZo", "vibrate failed", t);
        }
    }

    @JavascriptInterface public boolean isNativeAudioRec() { return true; }

    @JavascriptInterface
    public String startAudioRec() {
        // Returns "perm" so the page can ask for microphone access before trying again.
        if (Permissions.checkAudioPermission(activity) != PackageManager.PERMISSION_GRANTED) {
            return "perm";
        }
        try {
            // Any recorder still held is released first, so only one MediaRecorder holds the
            // microphone.
            if (activity.audioRecorder != null) { try { activity.audioRecorder.release(); } catch(Exception ig){} activity.audioRecorder = null; }
            // Each recording gets a new cache file named rec_<current millis>.m4a.
            activity.audioFile = new File(activity.getCacheDir(), "rec_" + System.currentTimeMillis() + ".m4a");
            MediaRecorder mr = activity.audioRecorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then format, then encoder settings and
            // output file, then prepare and start. Calling them out of order throws
            // IllegalStateException.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // AAC at 128 kbps and 44.1 kHz.
            mr.setAudioEncodingBitRate(128000);
            mr.setAudioSamplingRate(44100);
            mr.setOutputFile(activity.audioFile.getAbsolutePath());
            mr.prepare();
            mr.start();
            return "ok";
        } catch (Exception e) {
            Log.e("SyneZo", "startAudioRec", e);
            // On failure the half-built recorder is released and cleared, so later calls find no
            // recorder. The page receives "err:" followed by the exception message.
            if (activity.audioRecorder != null) try { activity.audioRecorder.release(); } catch(Exception ig){}
            activity.audioRecorder = null;
            return "err:" + e.getMessage();
        }
    }

    @JavascriptInterface public void stopAudioRec() {
        // The fields are cleared before stopping in the background, so a new startAudioRec can
        // begin at once while RecorderTask with code 0 finishes the old recorder and file. Both
        // may be null if nothing was recording.
        MediaRecorder mr = activity.audioRecorder; 
        activity.audioRecorder = null;
        File f = activity.audioFile; 
        activity.audioFile = null;
        new Thread(new RecorderTask(this, mr, f, 0)).start();
    }

    @JavascriptInterface public boolean isNativeVideoRec() { return true; }

    @JavascriptInterface
    public String startVideoRec(String facing) {
        // Video needs both microphone and camera permissions. If either is missing, "perm" is
        // returned.
        if (Permissions.checkAudioPermission(activity) != PackageManager.PERMISSION_GRANTED ||
            Permissions.checkCameraPermission(activity) != PackageManager.PERMISSION_GRANTED) {
            return "perm";
        }
        // Returns "err:native" when the activity has no video recorder.
        if (activity.videoRecorder == null) return "err:native";
        // A null facing defaults to "user". The outcome arrives through BillingCallbacks with code
        // 1, so "ok" only means the start was requested.
        activity.videoRecorder.start(facing == null ? "user" : facing, new BillingCallbacks(this, 1));
        return "ok";
    }

    @JavascriptInterface
    public void stopVideoRec() {
        if (activity.videoRecorder == null) {
            // With no recorder, ActionTask with code 2 is posted to the WebView thread instead, so
            // a stop request always schedules a follow-up.
            activity.webView.post(new ActionTask(this, 2));
            return;
        }
        activity.videoRecorder.stop(new BillingCallbacks(this, 2));
    }

    @JavascriptInterface
    public String pauseVideoRec() { return activity.videoRecorder != null ? activity.videoRecorder.pause() : "err"; }

    @JavascriptInterface
    public String resumeVideoRec() { return activity.videoRecorder != null ? activity.videoRecorder.resume() : "err"; }

    @JavascriptInterface
    public String pauseAudioRec() {
        try {
            // MediaRecorder.pause and resume exist only from API 24. Below that, with no recorder,
            // or if the call throws (for example, a recorder that was never started), the result
            // is "err".
            if (activity.audioRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                activity.audioRecorder.pause(); return "ok";
            }
        } catch (Exception e) { Log.e("SyneZo", "pauseAudioRec", e); }
        return "err";
    }

    @JavascriptInterface
    public String resumeAudioRec() {
        try {
            if (activity.audioRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                activity.audioRecorder.resume(); return "ok";
            }
        } catch (Exception e) { Log.e("SyneZo", "resumeAudioRec", e); }
        return "err";
    }

    /**
     * ActionTask with code 6 runs on the UI thread.
     */
    @JavascriptInterface public void requestPermissions()        { activity.runOnUiThread(new ActionTask(this, 6)); }

    @JavascriptInterface public void hideBanner() {}

    @JavascriptInterface
    public void placeBannerAt(int x, int y, int width, int height, String zone) {
    }

    @JavascriptInterface
    public void setZone(String zone) {
    }

    @JavascriptInterface public void buyPro() {
        // Without a billing client, a short toast is shown and nothing else happens.
        if (activity.billing == null) { Toast.makeText(activity, "اتصال به فروشگاه آماده نیست", Toast.LENGTH_SHORT).show(); return; }
        // ActionTask with code 1 runs on the UI thread.
        activity.runOnUiThread(new ActionTask(this, 1));
    }

    @JavascriptInterface
    public boolean startNativeTuner() {
        // From API 23 the tuner is refused when microphone permission is missing, and false tells
        // the page it did not start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Permissions.checkAudioPermission(activity) != PackageManager.PERMISSION_GRANTED) return false;
        // The tuner is created once, bound to the current webView, and reused on later calls.
        if (activity.tuner == null) { activity.tuner = new NativeTuner(activity.webView); }
        return activity.tuner.start();
    }

    @JavascriptInterface
    public void stopNativeTuner() {
        if (activity.tuner != null) activity.tuner.stop();
    }

    @JavascriptInterface public String getVersionName()           { return "2.15"; }

    @JavascriptInterface
    public String readAssetBase64(String path) {
        java.io.InputStream is = null;
        try {
            is = activity.getAssets().open(path);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[8192]; int n;
            while ((n = is.read(chunk)) > 0) bos.write(chunk, 0, n);
            // NO_WRAP produces Base64 on one line, with no newlines inside the JavaScript string.
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) {
            Log.w("SyneZo", "readAssetBase64 failed: " + path, t);
            // The page receives null on any failure, and the path is logged.
            return null;
        } finally {
            // The stream is closed on every path. A failure while closing is ignored.
            if (is != null) try { is.close(); } catch (Throwable ig){}
        }
    }

    @JavascriptInterface public int    getVersionCode()           { return 100067; }
    @JavascriptInterface public String getAndroidId() {
        // Returns ANDROID_ID, or "noid" when it is null, empty, or the lookup throws.
        try { String id = android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); return (id != null && !id.isEmpty()) ? id : "noid"; } catch (Exception e) { return "noid"; }
    }
    @JavascriptInterface
    public String getDeviceFingerprint() {
        try {
            String id = android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty()) id = "noid";
            // The result has the form ID:MANUFACTURER:MODEL:BRAND, with noid standing in for a
            // missing ID. If the lookup throws, it returns "fallback:" plus the model.
            return id + ":" + Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.BRAND;
        } catch (Exception e) { return "fallback:" + Build.MODEL; }
    }

    @JavascriptInterface
    public String getInstaller() {
        String installer = "";
        Context ctx = activity;
        try {
            String pkg = ctx.getPackageName();
            // From API 30 the installer comes from InstallSourceInfo, and this branch returns
            // here. Older versions use getInstallerPackageName. An unknown installer or any error
            // gives "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = ctx.getPackageManager().getInstallSourceInfo(pkg);
                String name = info != null ? info.getInstallingPackageName() : null;
                if (name != null) installer = name;
                return installer;
            }
            String name = ctx.getPackageManager().getInstallerPackageName(pkg);
            if (name != null) installer = name;
        } catch (Throwable ignored) {}
        return installer;
    }

    /**
     * ActionTask with code 5 runs on the UI thread.
     */
    @JavascriptInterface public void requestPermissionsForVideo()   { activity.runOnUiThread(new ActionTask(this, 5)); }

    @JavascriptInterface
    public void openFile(String b64, String mime, String name) {
        // Passes name before mime, the same order as shareFile, with code 2.
        activity.runOnUiThread(new FileExportTask(this, b64, name, mime, 2));
    }

    @JavascriptInterface
    public void verifyBazaarPurchaseSilent() {
        // The silent check runs only with a connected billing client. Otherwise
        // MainActivity.handleBillingUnavailable takes over.
        if (activity.billing != null && activity.billing.isConnected()) {
            activity.runOnUiThread(new ActionTask(this, 7));
        } else {
            MainActivity.handleBillingUnavailable(activity);
        }
    }

    @JavascriptInterface
    public void openSettings() {
        // ActionTask with code 4 runs on the UI thread.
        activity.runOnUiThread(new ActionTask(this, 4));
    }

    @JavascriptInterface
    public void subscribePro(String plan) {
        if (activity.billing == null) {
            Toast.makeText(activity, "اتصال به فروشگاه آماده نیست", Toast.LENGTH_SHORT).show();
            return;
        }
        // A null or unrecognised plan falls back to the three-month SKU and tag. Only "1y" and
        // "6m" pick the others, so "12m" still buys three months.
        String sku = "noteland_sub_3m";
        String tag = "sub-3m";
        if ("1y".equals(plan)) { sku = "noteland_sub_1year"; tag = "sub-1y"; }
        else if ("6m".equals(plan)) { sku = "noteland_sub_6m"; tag = "sub-6m"; }
        // The chosen SKU and tag go to MainActionTask with code 0 on the UI thread.
        activity.runOnUiThread(new MainActionTask(this, sku, tag, 0));
    }

    @JavascriptInterface
    public void verifyBazaarSubscriptionSilent() {
        // Same gate as verifyBazaarPurchaseSilent, but a connected client runs ActionTask with
        // code 3.
        if (activity.billing != null && activity.billing.isConnected()) {
            activity.runOnUiThread(new ActionTask(this, 3));
        } else {
            MainActivity.handleBillingUnavailable(activity);
        }
    }

    // ── Restore purchase ───────
    @JavascriptInterface
    public void restorePurchase() {
        if (activity.billing == null) {
            // Without billing, the page is answered immediately with a null result and a quoted
            // error message through PurchaseResultTask with code 0. This is skipped when no
            // webView exists.
            if (activity.webView != null) {
                String js = MainActivity.toJsLiteral(null);
                String err = JSONObject.quote("اتصال به بازار آماده نیست");
                activity.webView.post(new PurchaseResultTask(activity, js, err, 0));
            }
            return;
        }
        // ActionTask with code 0 runs on the UI thread.
        activity.runOnUiThread(new ActionTask(this, 0));
    }
}
