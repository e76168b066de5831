/*
 * Drives the bridge's audio recording, video recording and tuner calls, plus the NativeAudio
 * sample player, through Robolectric. Shadows and generated signals take the place of the
 * microphone, camera, decoder and mixer. Recordings are started through the bridge, and the test
 * fills their output files itself. The result is read back from the JavaScript the activity
 * evaluates, which carries the bytes as Base64. Time is driven by idling the main looper and by
 * the waiting helpers from AppTestBase. The Microphone shadow keeps static state, its flag and the
 * shared sample counter, which each test sets before capture starts.
 */
package com.synezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.SoundPool;
import android.util.Base64;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// Jobs 13 to 16: audio recording to MP3, video recording, the tuner and the sample player.
public class RecordingJobsTest extends AppTestBase {
    /**
     * Prefix of the script the activity evaluates when an audio recording is ready. The Base64
     * payload follows it, and "');" closes it.
     */
    static final String REC_READY = "if(window.onNativeRecReady)window.onNativeRecReady('";

    // A 440 Hz tone as 16-bit little-endian PCM.
    static byte[] tone(int frames, int channels) {
        // Two bytes per sample and one sample per channel per frame. For example, 22050 mono
        // frames make 44100 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames * channels; i++) {
            // i / channels is the frame index, so every channel of a frame gets the same value.
            // The amplitude of 12000 stays inside the signed 16-bit range.
            pcm.putShort((short) (12000 * Math.sin(2 * Math.PI * 440 * (i / channels) / 44100.0)));
        }
        return pcm.array();
    }

    // The page's answer once the recording is stopped, decoded.
    byte[] stopAudio() throws InterruptedException {
        bridge.stopAudioRec();
        awaitJs(REC_READY);
        String js = js();
        // Dropping the prefix and the three closing characters "');" leaves only the Base64 text
        // to decode.
        return Base64.decode(js.substring(REC_READY.length(), js.length() - 3), Base64.DEFAULT);
    }

    // The microphone writes AAC into the file; the decoder stand-in hands its samples out as PCM.
    byte[] recordMp3(int channels) throws Exception {
        assertEquals("ok", bridge.startAudioRec());
        // 22050 frames are half a second of tone at 44100 Hz.
        byte[] pcm = tone(22050, channels);
        Files.write(activity.audioFile.toPath(), pcm);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, channels);
        // The extractor shadow returns these PCM bytes as the recorded file's AAC track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity.audioFile.getAbsolutePath()), format, pcm);
        // The decoder copies each input buffer to its output unchanged, so the conversion receives
        // the tone as plain PCM.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        return stopAudio();
    }

    // An MPEG audio frame header (sync 0xFFE) with the channel mode asked for: 3 mono, 1 joint stereo.
    static void assertMp3(byte[] mp3, int mode) {
        // The answer must hold more than a bare four-byte header.
        assertTrue(mp3.length > 1000);
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertEquals(0xE0, mp3[1] & 0xE0);
        // The top two bits of the fourth header byte hold the channel mode, shifted down to a
        // value from 0 to 3.
        assertEquals(mode, (mp3[3] & 0xC0) >> 6);
    }

    @Test
    public void aRecordingReachesThePageAsMp3() throws Exception {
        // Before the microphone permission is granted, the bridge answers "perm" instead of
        // starting.
        assertEquals("perm", bridge.startAudioRec());
        grant(Manifest.permission.RECORD_AUDIO);
        // A mono source must come back as mode 3 and a stereo source as mode 1.
        assertMp3(recordMp3(1), 3);
        assertMp3(recordMp3(2), 1);
    }

    @Test
    public void withoutAConversionTheRecordingGoesAsItIs() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        // Pausing with no recording running answers "err".
        assertEquals("err", bridge.pauseAudioRec());
        assertEquals("ok", bridge.startAudioRec());
        assertEquals("ok", bridge.pauseAudioRec());
        assertEquals("ok", bridge.resumeAudioRec());
        File file = activity.audioFile;
        // Nothing in this test registers an extractor track or decoder for these bytes, and the
        // page receives them unchanged.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, stopAudio());
        // The recording file is deleted once its bytes have been sent.
        assertFalse(file.exists());
        // Stopping again with nothing recorded sends an empty payload.
        assertEquals(0, stopAudio().length);
    }

    /**
     * Prefix of the script the activity evaluates when a video is ready, shaped like REC_READY.
     */
    static final String VID_READY = "if(window.onNativeVidReady)window.onNativeVidReady('";

    /**
     * Grants both permissions and registers two cameras. Each facing value equals its index,
     * because CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT is 1. The back camera gets
     * orientation 90 and the front 270. Returns the WebView's parent, the layout the recorder adds
     * its preview to.
     */
    FrameLayout cameras() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        return (FrameLayout) activity.webView.getParent();
    }

    @Test
    public void aVideoIsRecordedFromTheChosenCameraAndReachesThePage() throws Exception {
        // "environment" selects the back camera, as the opened camera id confirms below.
        assertEquals("perm", bridge.startVideoRec("environment"));
        FrameLayout root = cameras();
        assertEquals("ok", bridge.startVideoRec("environment"));
        js();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        // The preview TextureView is added after the WebView, at child index 1.
        TextureView preview = (TextureView) root.getChildAt(1);
        // Calling the listener by hand stands in for the preview surface becoming ready, which is
        // when recording starts.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 220, 340);
        js();
        assertTrue(activity.videoRecorder.isRecording());
        assertEquals("ok", bridge.pauseVideoRec());
        assertEquals("ok", bridge.resumeVideoRec());
        // A second start while recording is refused: the page gets 'busy' through the error
        // callback.
        bridge.startVideoRec("user");
        assertEquals("if(window.onNativeVidError)window.onNativeVidError('busy');", js());

        // The recorder's output path comes from its private field, so the test can write the file
        // the camera would have produced.
        MediaRecorder recorder = ReflectionHelpers.getField(activity.videoRecorder, "recorder");
        File file = new File(shadowOf(recorder).getOutputPath());
        Files.write(file.toPath(), new byte[] {7, 8, 9});
        bridge.stopVideoRec();
        awaitJs(VID_READY);
        assertEquals(VID_READY + Base64.encodeToString(new byte[] {7, 8, 9}, Base64.NO_WRAP) + "');", js());
        // After the stop, only the WebView remains in the layout, and the video file has been
        // deleted.
        assertEquals(1, root.getChildCount());
        assertFalse(file.exists());
    }

    @Test
    public void aPreviewThatNeverAppearsTimesOut() {
        FrameLayout root = cameras();
        assertEquals("ok", bridge.startVideoRec("user"));
        js();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(2, root.getChildCount());
        // Five seconds of main-looper time with no surface callback make the recorder report
        // 'timeout', remove the preview and stop recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("if(window.onNativeVidError)window.onNativeVidError('timeout');", js());
        assertEquals(1, root.getChildCount());
        assertFalse(activity.videoRecorder.isRecording());
    }

    // A recorder whose stop finds nothing valid recorded, as after a stop right after the start.
    @Implements(MediaRecorder.class)
    public static class FailedRecorder extends ShadowMediaRecorder {
        /**
         * Every stop throws, so each stop in the test below goes through the failure path.
         */
        @Implementation @Override protected void stop() { throw new RuntimeException("stop failed"); }
    }

    @Test
    @Config(shadows = FailedRecorder.class)
    public void stoppingWithNothingRecordedGivesAnEmptyVideo() throws Exception {
        FrameLayout root = cameras();
        // A stop before any start still answers the page, with an empty payload.
        bridge.stopVideoRec();
        awaitJs(VID_READY);
        assertEquals(VID_READY + "');", js());
        bridge.startVideoRec("user");
        js();
        ((TextureView) root.getChildAt(1)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 220, 340);
        js();
        MediaRecorder recorder = ReflectionHelpers.getField(activity.videoRecorder, "recorder");
        // Even with bytes in the output file, the failing stop gives the page an empty video.
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), new byte[] {7, 8, 9});
        bridge.stopVideoRec();
        awaitJs(VID_READY);
        assertEquals(VID_READY + "');", js());
        // With no video recorder, start answers "err:native" and pause answers "err". Stop sends
        // the empty payload without the wait needed above.
        activity.videoRecorder = null;
        assertEquals("err:native", bridge.startVideoRec("user"));
        assertEquals("err", bridge.pauseVideoRec());
        bridge.stopVideoRec();
        assertEquals(VID_READY + "');", js());
    }

    /**
     * Sample counter used by both read methods of Microphone. The tone's phase carries on across
     * reads, and across tests in the same JVM.
     */
    static int time;

    // The microphone: a 440 Hz tone, delivered about as fast as it is heard.
    static float wave() {
        // Amplitude is half of full scale, and time / 44100.0 is the sample's position in seconds
        // at 44100 Hz.
        return (float) (0.5 * Math.sin(2 * Math.PI * 440 * time++ / 44100.0));
    }

    static int delivered(int count) {
        // Sleeping 20 ms per read keeps capture from running far ahead of real time. Restoring the
        // interrupt flag lets the capturing thread still see an interrupt.
        try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return count;
    }

    // The microphone, with or without float capture; Robolectric's own gives a float buffer size that
    // is no whole number of frames.
    @Implements(AudioRecord.class)
    public static class Microphone {
        /**
         * Set by each test before the tuner starts. False makes float capture unavailable.
         */
        static boolean floatCapture;

        @Implementation protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // Without float capture, the float size query fails with ERROR_BAD_VALUE, which leaves
            // the tuner to use 16-bit capture. 4096 divides into whole frames for both sample
            // sizes.
            return format == AudioFormat.ENCODING_PCM_FLOAT && !floatCapture ? AudioRecord.ERROR_BAD_VALUE : 4096;
        }
        /**
         * Returning 0 reports a successful start.
         */
        @Implementation protected int native_start(int event, int session) { return 0; }
        @Implementation protected int native_read_in_float_array(float[] buffer, int offset, int count, boolean blocking) {
            for (int i = 0; i < count; i++) buffer[offset + i] = wave();
            return delivered(count);
        }
        @Implementation protected int native_read_in_short_array(short[] buffer, int offset, int count, boolean blocking) {
            // Scales the float wave to the 16-bit range.
            for (int i = 0; i < count; i++) buffer[offset + i] = (short) (wave() * 32767);
            return delivered(count);
        }
    }

    void assertTunerHears440(boolean floatCapture) throws Exception {
        Microphone.floatCapture = floatCapture;
        // Without the microphone permission, the tuner does not start.
        assertFalse(bridge.startNativeTuner());
        grant(Manifest.permission.RECORD_AUDIO);
        assertTrue(bridge.startNativeTuner());
        awaitJs("onNativePitch(");
        String js = js();
        // The pitch is the text between "Pitch(" (searched from index 20 on) and the first comma.
        // It must be within 3 of 440.
        assertEquals(440, Float.parseFloat(js.substring(js.indexOf("Pitch(", 20) + 6, js.indexOf(','))), 3);
        bridge.stopNativeTuner();
        js();
        // An empty evaluation followed by a 100 ms wait gives any late pitch report time to
        // arrive. The empty result below shows that none came after the stop.
        activity.webView.evaluateJavascript("", null);
        Thread.sleep(100);
        assertEquals("", js());
    }

    @Test
    @Config(shadows = Microphone.class)
    public void theTunerReportsThePitchFromFloatCapture() throws Exception {
        assertTunerHears440(true);
    }

    @Test
    @Config(shadows = Microphone.class)
    public void theTunerFallsBackTo16BitCapture() throws Exception {
        assertTunerHears440(false);
    }

    // The mixer with no free stream.
    @Implements(SoundPool.class)
    public static class FullMixer extends ShadowSoundPool {
        /**
         * Stream id 0 means the pool started nothing, which is what a mixer with no free stream
         * returns.
         */
        @Implementation @Override protected int _play(int soundId, float left, float right, int priority, int loop, float rate) { return 0; }
    }

    /**
     * Loads a missing file and a real one. A sample cannot play before its load completes, and the
     * missing file leaves no id behind. The click sample is then loaded again, and its load is
     * completed with status 0 by calling the pool's listener directly, leaving exactly one sample
     * loaded.
     */
    NativeAudio loadedPlayer() {
        NativeAudio audio = (NativeAudio) shadowOf(activity.webView).getJavascriptInterface("NativeAudio");
        audio.loadSample("missing", "none.wav");
        audio.loadSample("click", "click.wav");
        assertFalse(audio.playSample("click", 1f, false, false));
        Map<String, Integer> ids = ReflectionHelpers.getField(audio, "sampleIds");
        assertEquals("[click]", ids.keySet().toString());
        // Loading the same name again keeps a single key.
        audio.loadSample("click", "other.wav");
        SoundPool pool = ReflectionHelpers.getField(audio, "pool");
        SoundPool.OnLoadCompleteListener listener = ReflectionHelpers.getField(shadowOf(pool), "listener");
        listener.onLoadComplete(pool, ids.get("click"), 0);
        assertEquals(1, audio.loadedCount());
        return audio;
    }

    @Test
    public void samplesPlayWithTheirVolumeRulesAndSchedule() throws Exception {
        NativeAudio audio = loadedPlayer();
        SoundPool pool = ReflectionHelpers.getField(audio, "pool");
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
        assertTrue(audio.playSample("click", 0.8f, true, true));
        assertTrue(audio.playSample("click", 0.5f, false, true));
        assertTrue(audio.playSample("click", -1f, false, false));
        // Each entry reads left volume / priority. The three calls give 1.0 with priority 2, 0.225
        // with priority 0, and 0.0 with priority 1, so a volume of -1 ends up at 0.
        assertEquals("[1.0/2, 0.225/0, 0.0/1]", played.stream().map(p -> p.leftVolume + "/" + p.priority).collect(Collectors.toList()).toString());
        audio.setEnabled(false);
        // While disabled, isAvailable, playSample and scheduleSample all report false.
        assertFalse(audio.isAvailable() || audio.playSample("click", 1f, false, false) || audio.scheduleSample("click", 1f, false, false, 10));
        audio.setEnabled(true);
        // A 2001 ms delay is refused, while 100 ms is accepted. Nothing plays until the delay has
        // passed, so the count stays at 3.
        assertFalse(audio.scheduleSample("click", 1f, false, false, 2001));
        assertTrue(audio.scheduleSample("click", 1f, false, false, 100));
        assertEquals(3, played.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // await polls until the fourth playback has been recorded.
        await(() -> played.size() == 4);
        audio.scheduleSample("click", 1f, false, false, 100);
        // stopAll and release drop the play still scheduled: after its delay the count stays at 4.
        // Release also leaves no samples loaded and the player unavailable.
        audio.stopAll();
        audio.release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(audio.isAvailable() || audio.playSample("click", 1f, false, false));
        assertEquals(0, audio.loadedCount());
        assertEquals(4, played.size());
    }

    @Test
    @Config(shadows = FullMixer.class)
    public void aPlayTheMixerDropsIsCounted() {
        NativeAudio audio = loadedPlayer();
        assertFalse(audio.playSample("click", 1f, false, false));
        // A play the mixer refuses returns false and counts one dropped hit.
        assertEquals(1, audio.droppedHitCount());
    }
}
