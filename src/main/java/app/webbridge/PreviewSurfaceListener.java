/*
 * Waits for the TextureView's surface, then starts camera recording with the facing, rotation,
 * size and parameters fixed at construction. When the surface appears, it first fits the preview
 * transform to the view size and facing, then posts a CameraStartTask to the recorder's main
 * handler. Later size changes only re-apply the transform.
 */
package app.webbridge;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.synezo.app.NativeVideoRecorder;

public final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {
    public final NativeVideoRecorder recorder;
    public final boolean front;
    public final int rot;
    public final Camera.Size size;
    public final Camera.Parameters p;

    public PreviewSurfaceListener(NativeVideoRecorder parent, boolean front, int rot, Camera.Size size, Camera.Parameters p) {
        this.recorder = parent;
        this.front = front;
        this.rot = rot;
        this.size = size;
        this.p = p;
    }

    @Override public void onSurfaceTextureAvailable(final SurfaceTexture st, int w, int h) {
        NativeVideoRecorder.callApplyPreviewTransform(recorder, w, h, front);
        NativeVideoRecorder.mainHandler(recorder).post(new CameraStartTask(this, st, rot, size, p));
    }
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself once it is destroyed.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {
        NativeVideoRecorder.callApplyPreviewTransform(recorder, w, h, front);
    }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
}
