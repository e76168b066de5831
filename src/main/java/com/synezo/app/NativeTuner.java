/*
 * Captures mono microphone audio at 44100 Hz, estimates pitch with a YIN-style search and loudness
 * as RMS on each block, and posts both to the page as a call to window.onNativePitch(hz, rms).
 * start tries a 32-bit float recorder first and falls back to 16-bit PCM when that format is
 * refused or fails to start; either way it then sets running and starts a daemon worker thread.
 * The worker loops read into fixed buffers and call dispatch until running turns false or
 * audioRecord is cleared. stop clears both shared volatile fields, stops and releases the
 * recorder, and waits briefly for the worker.
 */
package com.synezo.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.webkit.WebView;

import app.webbridge.CallbackTask;
import app.webbridge.Permissions;
import app.webbridge.TunerTask;

public class NativeTuner {

    /**
     * Samples per read; yin searches lags only up to about half a block, so with a full block the
     * lowest pitch it can report is about 43 Hz at 44100 Hz.
     */
    private static final int BUFFER_SIZE = 2048;
    private static final int SAMPLE_RATE = 44100;
    /**
     * A normalized-difference value below this marks a period candidate in yin.
     */
    private static final float YIN_THRESHOLD = 0.15F;

    private final WebView webView;
    private volatile AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean running = false;

    public NativeTuner(WebView webView) {
        this.webView = webView;
    }

    // Entry points used by the bridge runnables.
    public static void callRunFloatLoop(NativeTuner tuner) {
        tuner.runFloatLoop();
    }

    public static void callEvaluateScript(NativeTuner tuner, String script) {
        tuner.evaluateScript(script);
    }

    public static void callRunInt16Loop(NativeTuner tuner) {
        tuner.runInt16Loop();
    }

    private void evaluateScript(final String script) {
        try {
            webView.evaluateJavascript(script, null);
        } catch (Throwable ignored) {}
    }

    private void runFloatLoop() {
        float[] audioBuffer = new float[BUFFER_SIZE];
        while (running) {
            // The local copy keeps this pass on one recorder even if stop() clears the field; a
            // read on a recorder stop() has released may throw, which ends the loop.
            AudioRecord record = audioRecord;
            if (record == null) break;
            int read;
            try {
                read = Permissions.readAudio(record, audioBuffer);
            } catch (Throwable t) {
                return;
            }
            // Zero or negative counts are error codes and are skipped, so rms never divides by
            // zero.
            if (read <= 0) continue;
            dispatch(audioBuffer, read);
        }
    }

    private void runInt16Loop() {
        short[] shortBuf = new short[BUFFER_SIZE];
        float[] audioBuffer = new float[BUFFER_SIZE];
        while (running) {
            AudioRecord record = audioRecord;
            if (record == null) break;
            int read;
            try {
                read = record.read(shortBuf, 0, BUFFER_SIZE);
            } catch (Throwable t) {
                return;
            }
            if (read <= 0) continue;
            for (int i = 0; i < read; i++) {
                // Scales signed 16-bit samples into -1..1, matching the float loop's range; for
                // example 16384 becomes 0.5.
                audioBuffer[i] = shortBuf[i] / 32768.0f;
            }
            dispatch(audioBuffer, read);
        }
    }

    private void dispatch(float[] audioBuffer, int read) {
        // Rechecked because stop() may have run during the read, so a block in flight is dropped
        // rather than posted after stop.
        if (!running) return;

        float rms = rms(audioBuffer, read);
        float hz = yin(audioBuffer, read, SAMPLE_RATE);
        // hz is -1 when yin finds no period; both numbers use Java's float-to-string formatting.
        String script = "if(window.onNativePitch)window.onNativePitch(" + hz + "," + rms + ")";
        try {
            webView.post(new CallbackTask(this, 4, script));
        } catch (Throwable ignored) {}
    }

    private static float rms(float[] buf, int len) {
        float sum = 0f;
        for (int i = 0; i < len; i++) sum += buf[i] * buf[i];
        // Example: samples 0.5, -0.5, 0.5, -0.5 give sum 1.0, mean 0.25 and result 0.5.
        return (float) Math.sqrt(sum / len);
    }

    private static float yin(float[] buf, int len, int sr) {
        int half = len >> 1;
        float[] d = new float[half];
        float[] cmndf = new float[half];

        // Difference function: for each lag tau, sums squared differences between the first half
        // of the block and the same span shifted by tau; indexes reach half - 1 + tau, which stays
        // below len.
        for (int tau = 1; tau < half; tau++) {
            for (int i = 0; i < half; i++) {
                float delta = buf[i] - buf[i + tau];
                d[tau] += delta * delta;
            }
        }

        cmndf[0] = 1f;
        float runningSum = 0f;
        for (int tau = 1; tau < half; tau++) {
            runningSum += d[tau];
            // Cumulative mean normalized difference: d[tau] divided by the mean of d[1..tau], so
            // values near 0 mark a strong period; lag 0 is pinned to 1.
            cmndf[tau] = runningSum > 0 ? d[tau] * tau / runningSum : 0f;
        }

        // Takes the first lag from 2 whose value drops under the threshold, then walks forward
        // while values keep falling to reach that dip's local minimum.
        for (int tau = 2; tau < half - 2; tau++) {
            if (cmndf[tau] < YIN_THRESHOLD) {
                while (tau + 1 < half - 1 && cmndf[tau + 1] < cmndf[tau]) tau++;
                if (tau <= 0 || tau >= half - 1) return (float) sr / tau;
                float s0 = cmndf[tau - 1], s1 = cmndf[tau], s2 = cmndf[tau + 1];
                // Parabolic interpolation through the minimum and its neighbours: s0 0.2, s1 0.1,
                // s2 0.14 give denom -0.14 and shift about 0.214, moving toward the lower
                // neighbour; a zero denom keeps the integer lag.
                float denom = 2f * s1 - s0 - s2;
                float shift = denom != 0 ? (s2 - s0) / (2f * denom) : 0f;
                float betterTau = tau + shift;
                // Lag converts to frequency as rate over lag, e.g. 100.0 samples at 44100 Hz gives
                // 441 Hz.
                return sr / betterTau;
            }
        }
        return -1f;
    }

    private boolean startPcm16() {
        int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuf <= 0) return false;
        // Size in bytes: 2048 samples of 2 bytes each, or the platform minimum if larger.
        int bufSize = Math.max(minBuf, BUFFER_SIZE * 2);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
        } catch (Exception e) {
            return false;
        }
        // The constructor can return an uninitialized recorder instead of throwing, so the state
        // is checked before use.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return false;
        }
        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            try { audioRecord.release(); } catch (Exception ignored) {}
            audioRecord = null;
            return false;
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            try { audioRecord.release(); } catch (Exception ignored) {}
            audioRecord = null;
            return false;
        }
        // running is set only once recording is confirmed, so the worker's loop condition holds
        // from its first pass.
        running = true;
        thread = new Thread(new TunerTask(this, 1), "NativeTuner-I");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public boolean start() {
        if (running) return true;

        int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT);
        // Only ERROR_BAD_VALUE counts as float being unsupported; other results go on through
        // Math.max and the checks below.
        if (minBuf == AudioRecord.ERROR_BAD_VALUE) {
            return startPcm16();
        }
        // 2048 float samples of 4 bytes each.
        int bufSize = Math.max(minBuf, BUFFER_SIZE * 4);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, bufSize);
        } catch (Exception e) {
            return startPcm16();
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return startPcm16();
        }
        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            try { audioRecord.release(); } catch (Exception ignored) {}
            audioRecord = null;
            return startPcm16();
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            try { audioRecord.release(); } catch (Exception ignored) {}
            audioRecord = null;
            return startPcm16();
        }

        running = true;
        thread = new Thread(new TunerTask(this, 0), "NativeTuner-F");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public void stop() {
        // Cleared first so the worker stops looping and dispatch drops any block still in flight.
        running = false;
        Thread t = thread;
        thread = null;
        AudioRecord r = audioRecord;
        audioRecord = null;
        if (r != null) {
            try { r.stop(); } catch (Exception ignored) {}
            try { r.release(); } catch (Exception ignored) {}
        }
        // Joining from the worker itself would only wait out the timeout; the 200 ms cap keeps
        // callers from blocking long on a slow read.
        if (t != null && t != Thread.currentThread()) {
            try { t.join(200); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }
}
