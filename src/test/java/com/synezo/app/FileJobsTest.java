/*
 * Checks the bridge's file jobs end to end. Saving, backups and class recordings run against
 * FakeMediaStore, sharing and opening go through the FileProvider, and printing goes through the
 * PrintRecorder shadow. Save jobs finish off the main thread, so tests wait with await or awaitJs
 * while the main looper is drained. Stored rows are compared as text lines of name, type, folder
 * and content, read back through the resolver.
 */
package com.synezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.InputStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Jobs 6 to 10: backups, class recordings, save, share and open, print.
@Config(shadows = PrintRecorder.class)
public class FileJobsTest extends AppTestBase {
    static final Uri DOWNLOADS = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    ContentResolver resolver;

    @Before
    public void mediaStore() {
        // Registered after the activity is launched, under the authority that the MediaStore URIs
        // use.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        resolver = activity.getContentResolver();
    }

    static String b64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    // Each row of a collection as "name mime folder content".
    String stored(Uri collection) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = resolver.query(collection, new String[] {"_id", "_display_name", "mime_type", "relative_path"}, null, null, null)) {
            while (c.moveToNext()) {
                try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(collection, c.getLong(0)))) {
                    out.append(c.getString(1)).append(' ').append(c.getString(2)).append(' ').append(c.getString(3))
                            .append(' ').append(new String(in.readAllBytes())).append('\n');
                }
            }
        } catch (Exception e) {
            // Failures are returned as text, so await predicates keep polling instead of throwing.
            return e.toString();
        }
        return out.toString();
    }

    void save(String text, String mime, String name) throws InterruptedException {
        bridge.saveToDownloads(b64(text), mime, name);
        // Waits for the page script reporting success for this name.
        awaitJs("onSaveResult(true,\"" + name + "\"");
    }

    @Test
    public void theAutoBackupReplacesTheLastOneAndIsListed() throws Exception {
        bridge.saveAutoBackup(b64("{\"v\":1}"));
        await(() -> stored(DOWNLOADS).contains("{\"v\":1}"));
        bridge.saveAutoBackup(b64("{\"v\":22}"));
        // The second backup replaces the first: only the newer row remains.
        await(() -> stored(DOWNLOADS).equals("synezo-backup-auto.json application/json Download/synezo {\"v\":22}\n"));
        save("x", "text/plain", "notes.txt");
        JSONArray backups = new JSONArray(bridge.listBackups());
        // notes.txt is not a backup, so only one entry is listed.
        assertEquals(1, backups.length());
        assertEquals("synezo-backup-auto.json", backups.getJSONObject(0).getString("name"));
        // Size 8 is the byte length of {"v":22}, refreshed by FakeMediaStore on query.
        assertEquals(8, backups.getJSONObject(0).getLong("size"));
    }

    @Test
    public void classRecordingsAreListedReadAndDeleted() throws Exception {
        save("rec", "audio/webm", "class_1.webm");
        save("x", "text/plain", "notes.txt");
        JSONArray list = new JSONArray(bridge.listClassRecordings());
        // Only the class_ recording is listed; notes.txt is filtered out.
        assertEquals(1, list.length());
        assertEquals("class_1.webm", list.getJSONObject(0).getString("name"));
        bridge.readRecording("class_1.webm");
        awaitJs("onClsData");
        assertEquals("if(window.onClsData)window.onClsData('class_1.webm','" + b64("rec") + "');", js());
        // A name with a newline reads nothing and is escaped as \n inside the single-quoted script
        // argument.
        bridge.readRecording("class_2\n.webm");
        awaitJs("class_2");
        assertEquals("if(window.onClsData)window.onClsData('class_2\\n.webm','');", js());
        // Delete returns err for a non-recording name and for one already deleted, leaving
        // notes.txt stored.
        assertEquals("err", bridge.deleteRecording("notes.txt"));
        assertEquals("ok", bridge.deleteRecording("class_1.webm"));
        assertEquals("err", bridge.deleteRecording("class_1.webm"));
        assertEquals("notes.txt text/plain Download/synezo x\n", stored(DOWNLOADS));
    }

    @Test
    public void saveToDownloadsKeepsTheNameAndTheType() throws Exception {
        save("hello", "text/plain", "a.txt");
        assertEquals("a.txt text/plain Download/synezo hello\n", stored(DOWNLOADS));
        // The page gets the name with a null error; the toast names the destination folder and
        // file.
        assertEquals("if(window.onSaveResult)window.onSaveResult(true,\"a.txt\",null);", js());
        assertEquals("\u0630\u062e\u06cc\u0631\u0647 \u0634\u062f: Download/synezo/a.txt", ShadowToast.getTextOfLatestToast());
        save("film", "video/mp4", "v.mp4");
        // Video types land in the video collection under Movies.
        assertEquals("v.mp4 video/mp4 Movies/synezo film\n", stored(VIDEOS));
    }

    @Test
    public void badBase64IsReportedAsAFailedSave() throws Exception {
        // A lone "a" is not valid Base64, so the save fails and no row is written.
        bridge.saveToDownloads("a", "text/plain", "a.txt");
        awaitJs("onSaveResult(false,\"a.txt\",");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u062e\u0637\u0627: "));
        assertEquals("", stored(DOWNLOADS));
    }

    // The chooser's target intent, with the bytes its content URI reads back.
    String shared(Intent chooser, String uriExtra) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // Share passes the URI as EXTRA_STREAM, while open passes it as the intent's data.
        Uri uri = uriExtra == null ? target.getData() : target.getParcelableExtra(uriExtra, Uri.class);
        assertEquals("com.synezo.app.provider", uri.getAuthority());
        // Reading through the resolver shows that the FileProvider serves the written bytes.
        try (InputStream in = resolver.openInputStream(uri)) {
            return target.getAction() + " " + target.getType() + " " + new String(in.readAllBytes());
        }
    }

    @Test
    public void filesAreSharedAndOpenedThroughTheFileProvider() throws Exception {
        bridge.shareFile(b64("abc"), "text/plain", "s.txt");
        assertEquals(Intent.ACTION_SEND + " text/plain abc", shared(nextStarted(), Intent.EXTRA_STREAM));
        bridge.openFile(b64("pdf"), "application/pdf", "o.pdf");
        assertEquals(Intent.ACTION_VIEW + " application/pdf pdf", shared(nextStarted(), null));
        // A name escaping the shared folder is refused by resolveInside, so no chooser starts.
        bridge.shareFile(b64("abc"), "text/plain", "../x");
        assertNull(nextStarted());
    }

    @Test
    public void textAndUrlsAreHandedOn() {
        bridge.shareText("hi", "Subject");
        Intent target = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("hi", target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Subject", target.getStringExtra(Intent.EXTRA_SUBJECT));
        bridge.openUrl("https://x.org/");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://x.org/", view.getDataString());
    }

    @Test
    public void pagesAndHtmlReachThePrintService() {
        // jobs is static, so it is cleared before printing.
        PrintRecorder.jobs.clear();
        bridge.printPage("");
        bridge.printHTML("<p>x</p>", "Doc");
        // printHTML loads the markup into the separate printWebView.
        assertEquals("<p>x</p>", shadowOf(activity.printWebView).getLastLoadDataWithBaseURL().data);
        // Finishing that load starts the second job, named Doc; the first comes from printPage
        // under the app's fixed title, and both use ISO A4.
        shadowOf(activity.printWebView).getWebViewClient().onPageFinished(activity.printWebView, "file:///android_asset/");
        assertEquals("[SyneZo ISO_A4, Doc ISO_A4]", PrintRecorder.jobs.toString());
    }
}
