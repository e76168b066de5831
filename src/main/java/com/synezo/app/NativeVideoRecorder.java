/*
 * Records a clip from the front or back camera with the legacy Camera API and MediaRecorder while
 * showing a small live preview over the given layout, and returns the finished MP4 to the web view
 * as a Base64 string. start and stop only post their work to a handler on the main looper, where
 * the camera, recorder, preview and flags are changed. startOnMain opens and configures the
 * camera, creates the cache output file, adds a TextureView preview and arms a 5-second timeout;
 * beginRecording then takes a SurfaceTexture, hands the unlocked camera to MediaRecorder and sets
 * recording. Until then pendingStart holds the caller's callback so failStart or the timeout can
 * report an error. stopRecording tears everything down and passes the file or an error to a new
 * thread; readAndDeliver reads such a file into memory, deletes it and posts the data or an error
 * to the web view.
 */
package com.synezo.app;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import app.webbridge.BillingCallback;
import app.webbridge.BillingCallbacks;
import app.webbridge.CallbackTask;
import app.webbridge.NativeVideoTask;
import app.webbridge.PreviewSurfaceListener;
import app.webbridge.RecorderTask;
import app.webbridge.RecordingCallback;

public final class NativeVideoRecorder {

    private static final String TAG = "NativeVideoRec";

    private final Context context;
    private final FrameLayout root;
    /**
     * Handler on the main looper through which start, stop and the start timeout run.
     */
    private final Handler main;

    private Camera camera;
    private int cameraId;
    private MediaRecorder recorder;
    private File outputFile;
    private TextureView preview;
    /**
     * Set only after MediaRecorder.start succeeds; while true, startOnMain refuses a new start.
     */
    private boolean recording;
    /**
     * Callback of a start still in progress; cleared on success or by failStart, so it gets at
     * most one error report.
     */
    private BillingCallback pendingStart;
    /**
     * Pending 5-second timeout task, removed when recording begins or the start fails.
     */
    private Runnable startTimeout;

    public NativeVideoRecorder(Context context, FrameLayout root) {
        this.context = context;
        this.root = root;
        this.main = new Handler(Looper.getMainLooper());
    }

    // Entry points used by the bridge runnables and the preview listener.
    public static void callStartOnMainThread(NativeVideoRecorder recorder, String facing, BillingCallback callback) {
        recorder.startOnMain(facing, callback);
    }

    public static void callReadAndDeliver(String initialErr, File file, RecordingCallback callback) {
        readAndDeliver(initialErr, file, callback);
    }

    public static void callHandleStartTimeout(NativeVideoRecorder recorder) {
        recorder.handleStartTimeout();
    }

    public static void callStopRecording(NativeVideoRecorder recorder, RecordingCallback callback) {
        recorder.stopRecording(callback);
    }

    public static Handler mainHandler(NativeVideoRecorder recorder) {
        return recorder.main;
    }

    public static void callApplyPreviewTransform(NativeVideoRecorder recorder, int vw, int vh, boolean mirror) {
        recorder.applyPreviewTransform(vw, vh, mirror);
    }

    public static void callBeginRecording(NativeVideoRecorder recorder, SurfaceTexture st, int orientation,
            Camera.Size previewSize, Camera.Parameters probeParams) {
        recorder.beginRecording(st, orientation, previewSize, probeParams);
    }

    private void applyPreviewTransform(final int vw, final int vh, final boolean mirror) {
        if (preview == null) return;
        try {
            if (mirror) {
                Matrix m = new Matrix();
                // Flips x around the view's centre, e.g. with vw 300 x 0 maps to 300, mirroring
                // the image; with mirror false the current transform is left as it is.
                m.setScale(-1f, 1f, vw / 2f, vh / 2f);
                preview.setTransform(m);
            }
        } catch (Exception ignored) {}
    }

    private void beginRecording(final SurfaceTexture st, final int orientation, final Camera.Size previewSize, final Camera.Parameters probeParams) {
        try {
            // The preview must be attached and running, and the camera unlocked, before
            // MediaRecorder can take it over through setCamera.
            camera.setPreviewTexture(st);
            camera.startPreview();
            camera.unlock();

            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // MediaRecorder needs sources set before the output format, the format before encoders
            // and sizes, and all of it before prepare and start, so the profile is only applied
            // further down.
            CamcorderProfile profile = safeGetProfile(cameraId);

            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(128000);
            recorder.setAudioSamplingRate(44100);

            if (profile != null) {
                recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
                recorder.setVideoFrameRate(profile.videoFrameRate);
                recorder.setVideoEncodingBitRate(profile.videoBitRate);
            } else {
                // Without a profile: the preview size, replaced by the supported video size
                // closest to 480x720 pixels when the camera lists any, else 640x480, at 24 fps and
                // 3 Mbps.
                Camera.Size size = previewSize;
                Camera.Size adjusted = pickSize(probeParams.getSupportedVideoSizes(), 480, 720);
                if (adjusted != null) size = adjusted;
                if (size != null) recorder.setVideoSize(size.width, size.height);
                else recorder.setVideoSize(640, 480);
                recorder.setVideoFrameRate(24);
                recorder.setVideoEncodingBitRate(3_000_000);
            }

            recorder.setOrientationHint(orientation);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.setPreviewDisplay(new Surface(st));
            recorder.prepare();
            recorder.start();
            recording = true;

            // Success clears the pending start and cancels the timeout, so neither reports on it
            // later.
            pendingStart = null;
            if (startTimeout != null) { main.removeCallbacks(startTimeout); startTimeout = null; }
        } catch (Exception e) {
            Log.e(TAG, "beginRecording", e);
            failStart(e.getMessage());
        }
    }

    private static int findCameraId(final String facing) {
        // Only "environment" selects the back camera; any other value, null included, looks for a
        // front one.
        boolean wantBack = "environment".equals(facing);
        int n = Camera.getNumberOfCameras();
        for (int i = 0; i < n; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (wantBack && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i;
            if (!wantBack && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
        }
        // No camera with the wanted facing: falls back to camera 0.
        return 0;
    }

    private void failStart(final String message) {
        final BillingCallback cb = pendingStart;
        pendingStart = null;
        if (startTimeout != null) { main.removeCallbacks(startTimeout); startTimeout = null; }
        // Releases camera, recorder and preview and deletes the partial output file before the
        // error is reported.
        releaseQuietly();
        // The callback is cast to BillingCallbacks; a null message becomes "err".
        if (cb != null) ((BillingCallbacks) cb).reportVideoRecError(message != null ? message : "err");
    }

    private void hidePreview() {
        if (preview != null) {
            try { root.removeView(preview); } catch (Exception ignored) {}
            preview = null;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public String pause() {
        try {
            // MediaRecorder.pause and resume need API 24 (N); older devices, no recorder or a
            // thrown call give "err".
            if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                recorder.pause();
                return "ok";
            }
        } catch (Exception e) {
            Log.e(TAG, "pause", e);
        }
        return "err";
    }

    public void releaseQuietly() {
        recording = false;
        // Each resource is released in its own try, so one failure does not leave later ones held.
        try { if (recorder != null) { recorder.reset(); recorder.release(); } } catch (Exception ignored) {}
        recorder = null;
        try { if (camera != null) camera.release(); } catch (Exception ignored) {}
        camera = null;
        hidePreview();
        try { if (outputFile != null) outputFile.delete(); } catch (Exception ignored) {}
        outputFile = null;
    }

    public String resume() {
        try {
            if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                recorder.resume();
                return "ok";
            }
        } catch (Exception e) {
            Log.e(TAG, "resume", e);
        }
        return "err";
    }

    public void start(final String facing, final BillingCallback callback) {
        main.post(new RecorderTask(this, facing, callback, 2));
    }

    public void stop(final RecordingCallback callback) {
        main.post(new CallbackTask(this, 5, callback));
    }

    private void showPreview(final boolean front, final int orientation, final Camera.Size previewSize, final Camera.Parameters camParams) {
        hidePreview();
        preview = new TextureView(context);
        float d = context.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (110 * d), (int) (170 * d));
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        lp.setMargins(0, 0, (int) (12 * d), (int) (80 * d));
        preview.setLayoutParams(lp);
        preview.setSurfaceTextureListener(new PreviewSurfaceListener(this, front, orientation, previewSize, camParams));
        root.addView(preview);
    }

    private void startOnMain(final String facing, final BillingCallback callback) {
        if (recording) {
            // A start while recording is refused with "busy" and the current recording continues.
            if (callback != null) ((BillingCallbacks) callback).reportVideoRecError("busy");
            return;
        }
        // Clears leftovers from any earlier attempt that never reached recording.
        releaseQuietly();
        pendingStart = callback;
        try {
            cameraId = findCameraId(facing);
            camera = Camera.open(cameraId);
            if (camera == null) { failStart("camera"); return; }

            Camera.Parameters params = camera.getParameters();
            // Preview size closest in pixel count to 480x720, if the camera lists sizes.
            Camera.Size previewSize = pickSize(params.getSupportedPreviewSizes(), 480, 720);
            if (previewSize != null) params.setPreviewSize(previewSize.width, previewSize.height);
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            camera.setParameters(params);

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int displayRotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - info.orientation) % 360 : info.orientation;
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            try {
                camera.setDisplayOrientation(displayRotation);
            } catch (Exception ignored) {}

            // Named by the current time in milliseconds, inside the app cache directory.
            outputFile = new File(context.getCacheDir(), "vid_" + System.currentTimeMillis() + ".mp4");

            showPreview(front, displayRotation, previewSize, params);

            startTimeout = new NativeVideoTask(1, this);
            main.postDelayed(startTimeout, 5_000);
        } catch (Exception e) {
            Log.e(TAG, "startOnMain", e);
            failStart(e.getMessage());
        }
    }

    private void handleStartTimeout() {
        // Does nothing if recording has already begun, so a timeout that slips past removal cannot
        // undo a successful start.
        if (!recording) failStart("timeout");
    }

    private void stopRecording(final RecordingCallback callback) {
        String errMsg = null;
        File readyFile = null;
        try {
            if (recorder != null) {
                // stop() throws when nothing valid was recorded; the file it leaves is deleted, so
                // the size check below reports "empty".
                try { recorder.stop(); } catch (Exception e) { if (outputFile != null) outputFile.delete(); }
                recorder.reset();
                recorder.release();
                recorder = null;
            }
            if (camera != null) {
                // Relocks the camera that beginRecording unlocked for MediaRecorder before
                // releasing it.
                try { camera.lock(); } catch (Exception ignored) {}
                camera.release();
                camera = null;
            }
            hidePreview();
            recording = false;
            // A missing or zero-length file is reported as "empty" instead of a file.
            if (outputFile != null && outputFile.exists() && outputFile.length() > 0) readyFile = outputFile;
            else errMsg = "empty";
        } catch (Exception e) {
            Log.e(TAG, "stop", e);
            errMsg = e.getMessage();
            releaseQuietly();
        } finally {
            // Nulled in every case so a later releaseQuietly cannot delete the file now given to
            // the reader thread.
            outputFile = null;
        }

        // Reading and encoding run off the main thread so a large clip does not block it.
        new Thread(new RecorderTask(errMsg, readyFile, callback), "NativeVideoRead").start();
    }

    private static void readAndDeliver(final String initialErr, final File file, final RecordingCallback callback) {
        byte[] data = null;
        String err = initialErr;
        if (file != null) {
            try (FileInputStream fis = new FileInputStream(file)) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int r;
                while ((r = fis.read(buf)) > 0) os.write(buf, 0, r);
                data = os.toByteArray();
                // The file is deleted only after a full read; on a read error it stays and err
                // carries the message.
                file.delete();
            } catch (Exception e) {
                Log.e(TAG, "stop read", e);
                err = e.getMessage();
            }
        }

        // Nothing is posted when callback is null, though the file is still read and deleted.
        if (callback != null) {
            if (data != null && data.length > 0) {
                BillingCallbacks callbacks = (BillingCallbacks) callback;
                // NO_WRAP leaves out line breaks, giving one continuous string.
                String encoded = Base64.encodeToString(data, Base64.NO_WRAP);
                callbacks.holder.activity.webView.post(new CallbackTask(callbacks, 3, encoded));
            } else {
                // No data and no read error, such as a zero-byte file, reports "empty".
                String msg = err != null ? err : "empty";
                BillingCallbacks callbacks = (BillingCallbacks) callback;
                Log.e("WebShell", "stopVideoRec: ".concat(msg));
                callbacks.holder.activity.webView.post(new NativeVideoTask(0, callbacks));
            }
        }
    }

    private static Camera.Size pickSize(List<Camera.Size> sizes, int tw, int th) {
        if (sizes == null || sizes.isEmpty()) return null;
        Camera.Size best = null;
        long bestScore = Long.MAX_VALUE;
        for (Camera.Size s : sizes) {
            // Scores by pixel-count difference in long arithmetic; against 480x720 = 345600,
            // 640x480 scores 38400 and 1280x720 scores 576000; the first size wins ties.
            long score = Math.abs((long) s.width * s.height - (long) tw * th);
            if (score < bestScore) { bestScore = score; best = s; }
        }
        return best;
    }

    private static CamcorderProfile safeGetProfile(final int id) {
        // Tries 480p, then 720p, then the lowest and highest profiles, returning the first the
        // camera has; null when none is available or every lookup throws.
        int[] order = {CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH};
        for (int q : order) {
            try {
                if (CamcorderProfile.hasProfile(id, q)) {
                    CamcorderProfile p = CamcorderProfile.get(id, q);
                    if (p != null) return p;
                }
            } catch (Exception ignored) {}
        }
        return null;
    }
}
