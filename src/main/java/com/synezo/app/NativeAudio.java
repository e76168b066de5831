package com.synezo.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Native audio bridge for the WebView game.
 *
 * Provides a small JavaScript API (@JavascriptInterface) to:
 *  - Preload decoded SFX from app assets via SoundPool
 *  - Play SFX instantly with controlled volume / priority
 *  - Track which samples are loaded
 *  - Minimal drop accounting for eventual logging
 */
public class NativeAudio {
    private static final String TAG = "NativeAudio";

    // Max concurrent streams in the SoundPool mixer. Tune as needed.
    private static final int MAX_STREAMS = 32;

    // App context to avoid leaking Activities.
    private final Context appCtx;

    // SoundPool used to play decoded SFX.
    private final SoundPool pool;

    // Mapping from application key -> SoundPool sample id.
    private final Map<String, Integer> sampleIds = new ConcurrentHashMap<>();

    // Whether a given key has finished loading into SoundPool (best-effort).
    private final Map<String, Boolean> loaded = new ConcurrentHashMap<>();

    // Master enable/disable toggle controlled by the webview/user.
    private volatile boolean enabled = true;

    // True once we've been released.
    private volatile boolean released = false;

    // Internal worker thread and handler for scheduled playback.
    private final HandlerThread workerThread;
    private final Handler worker;

    // Simple metric for diagnostics (not persisted)
    private volatile int droppedHits = 0;

    // Upper bound on scheduling delay from JS; guards against accidental long delays.
    private static final int MAX_SCHEDULE_MS = 2000;

    public NativeAudio(Context context) {
        this.appCtx = context.getApplicationContext();

        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        this.pool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(attrs)
                .build();

        // Load-complete listener maps sample id -> key so playSample(...) can find ready samples.
        pool.setOnLoadCompleteListener((sp, soundId, status) -> {
            // Find key for this sample id (reverse lookup). O(n) but samples count is small.
            // Waits until loadSample has stored the key and its false flag.
            synchronized (this) {
                for (Map.Entry<String, Integer> e : sampleIds.entrySet()) {
                    // Only status 0 marks the sample ready. A failed load stays false, and since its
                    // key remains in sampleIds, loadSample will not retry it. An id with no matching
                    // key is ignored.
                    if (e.getValue() == soundId) {
                        loaded.put(e.getKey(), status == 0);
                        if (status != 0) {
                            Log.w(TAG, "Load failed: " + e.getKey() + " status=" + status);
                        }
                        break;
                    }
                }
            }
        });

        // Create a dedicated audio-priority thread for scheduling delays and other worker tasks.
        workerThread = new HandlerThread("NativeAudio-Scheduler", Process.THREAD_PRIORITY_AUDIO);
        workerThread.start();
        // Scheduled plays run on this thread's looper, so they stop once the thread quits in
        // release.
        this.worker = new Handler(workerThread.getLooper());
    }

    // ---------- Public API exposed to JavaScript ----------

    @JavascriptInterface
    public boolean isAvailable() {
        // Simplified: available if not released and enabled. We intentionally do not consider
        // whether sampleIds exist since loading may be scheduled separately.
        return !released && enabled;
    }

    @JavascriptInterface
    public void setEnabled(boolean v) {
        // Turning playback back on does not resume streams paused by stopAll.
        this.enabled = v;
        if (!v) {
            stopAll(); // stop all currently playing streams; prevents starting new ones
        }
    }

    /**
     * Preload an asset into SoundPool.
     * @param key  Identifier used by JS to play the sample.
     * @param assetPath Path under the app's assets.
     */
    @JavascriptInterface
    public synchronized void loadSample(String key, String assetPath) {
        if (released || key == null || assetPath == null) return;
        // A repeated key is ignored even when assetPath differs.
        if (sampleIds.containsKey(key)) return; // already loaded (or loading)

        AssetFileDescriptor afd = null;
        try {
            // AssetFileDescriptor gives access to uncompressed assets efficiently.
            afd = appCtx.getAssets().openFd(assetPath);
            int id = pool.load(afd, 1 /* priority */);
            sampleIds.put(key, id);
            loaded.put(key, false); // will be set true on load-complete
        } catch (IOException e) {
            // Could happen if the asset is stored compressed or the path is wrong.
            Log.w(TAG, "Cannot open asset: " + assetPath, e);
        } finally {
            try { if (afd != null) afd.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Play a previously loaded SFX.
     * @param key  previously loaded identifier
     * @param volume base volume (0.0 .. 1.0)
     * @param accent whether this play should be played as an accent (louder / higher priority)
     * @param weak   whether this play should be played as weak (softer / lower priority)
     * @return true if hit was scheduled/played; false if dropped for safety
     */
    @JavascriptInterface
    public boolean playSample(String key, float volume, boolean accent, boolean weak) {
        if (released || !enabled) return false;

        Integer id = sampleIds.get(key);
        Boolean ready = loaded.get(key);
        if (id == null || ready == null || !ready) return false;

        // Apply simple attenuation/boost rules:
        float v = Math.max(0f, volume);
        // Accent takes precedence when both flags are set. Examples: 0.8 with accent gives 1.04,
        // clamped to 1.0; 0.5 with weak gives 0.225; negative input becomes 0.
        if (accent) v *= 1.30f;
        else if (weak) v *= 0.45f;

        // Clamp to [0,1] because SoundPool expects normalized volumes
        if (v > 1f) v = 1f;

        // Accent 2, normal 1, weak 0; SoundPool treats 0 as the lowest priority.
        int priority = accent ? 2 : (weak ? 0 : 1);

        try {
            int streamId = pool.play(id, v, v, priority, 0 /* no loop */, 1.0f /* rate */);
            if (streamId == 0) {
                // SoundPool dropped the play (e.g., no free streams).
                droppedHits++;
                return false;
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "SoundPool.play failed for " + key, t);
            return false;
        }
    }

    @JavascriptInterface
    public void stopAll() {
        if (released) return;
        try {
            // Clears every pending scheduled play, not only those for one key.
            worker.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {}

        try {
            // autoPause() pauses all streams; we don't keep the ids so this is best-effort.
            pool.autoPause();
        } catch (Throwable ignored) {}
    }

    /**
     * Schedule a sample to be played after delayMs (minimum 0).
     * @param key  previously loaded identifier
     * @param volume base volume (0.0 .. 1.0)
     * @param accent whether this play should be played as an accent
     * @param weak whether this play should be played as weak
     * @param delayMs delay in milliseconds (0 = immediate)
     * @return true if scheduled/played; false if dropped or invalid
     */
    @JavascriptInterface
    public boolean scheduleSample(String key, float volume, boolean accent, boolean weak, int delayMs) {
        if (released || !enabled) return false;

        Integer id = sampleIds.get(key);
        Boolean ready = loaded.get(key);
        if (id == null || ready == null || !ready) return false;

        // Readiness is checked now and again when the play runs, so the sample must stay loaded
        // across the delay.
        if (delayMs <= 0) {
            // Immediate play
            return playSample(key, volume, accent, weak);
        }

        // Guard against absurd delays coming from JS
        if (delayMs > MAX_SCHEDULE_MS) {
            // Could either clamp or drop; we choose to drop to avoid indefinite queuing.
            return false;
        }

        // Use worker thread handler to post the play after delayMs;
        // playSample re-checks enabled/released at invocation time.
        worker.postDelayed(() -> playSample(key, volume, accent, weak), delayMs);

        // True means only that the play was posted; its later result is discarded, and a drop then
        // shows only in droppedHits.
        return true;
    }

    /**
     * Unload/free SoundPool resources.
     */
    public void release() {
        if (released) return;
        // Set first so every public method returns early from here on, including stopAll, which
        // would otherwise use the quit handler.
        released = true;

        // Pending plays are removed before the thread quits and the pool is released, so none runs
        // against a released pool.
        try { worker.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        try { workerThread.quitSafely(); } catch (Throwable ignored) {}
        try { pool.release(); } catch (Throwable ignored) {}

        // After clearing, loadedCount returns 0.
        sampleIds.clear();
        loaded.clear();
    }

    // ---------- Diagnostics ----------

    /** Number of SFX hits that SoundPool dropped (best-effort metric). */
    @JavascriptInterface
    public int droppedHitCount() {
        return droppedHits;
    }

    /** Number of samples that have finished loading (approx). */
    @JavascriptInterface
    public int loadedCount() {
        int n = 0;
        // Counts only samples whose load succeeded; pending and failed ones are skipped.
        for (Boolean b : loaded.values()) if (Boolean.TRUE.equals(b)) n++;
        return n;
    }
}
