/*
 * Carries the camera settings held by PreviewSurfaceListener together with the SurfaceTexture that
 * has just become available, so recording can begin later from the recorder's main handler.
 * Running it passes every stored value to NativeVideoRecorder.callBeginRecording for the
 * listener's recorder.
 */
package app.webbridge;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.synezo.app.NativeVideoRecorder;

public final class CameraStartTask implements Runnable {
    public final PreviewSurfaceListener listener;
    public final SurfaceTexture st;
    public final int rot;
    public final Camera.Size size;
    public final Camera.Parameters p;

    public CameraStartTask(PreviewSurfaceListener parent, SurfaceTexture st, int rot, Camera.Size size, Camera.Parameters p) {
        this.listener = parent;
        this.st = st;
        this.rot = rot;
        this.size = size;
        this.p = p;
    }

    @Override public void run() {
        NativeVideoRecorder.callBeginRecording(listener.recorder, st, rot, size, p);
    }
}
