/*
 * Static helpers that wrap permission checks and requests on MainActivity, plus one blocking
 * microphone read used by the capture code.
 */
package app.webbridge;

import android.Manifest;
import android.media.AudioRecord;

import com.synezo.app.MainActivity;

public abstract class Permissions {

    public static int checkAudioPermission(MainActivity activity) { 
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
    }
    public static int checkCameraPermission(MainActivity activity) { 
        return activity.checkSelfPermission(Manifest.permission.CAMERA);
    }
    public static int readAudio(AudioRecord r, float[] buf) {
        // Blocks until up to 2048 float samples are read into buf, which must hold at least that
        // many. Returns the number read or a negative AudioRecord error code.
        return r.read(buf, 0, 2048, AudioRecord.READ_BLOCKING);
    }
    public static void requestPermissions(MainActivity activity, String[] perms) {
        // Uses request code 1, which is the code the activity's permission result callback
        // receives.
        activity.requestPermissions(perms, 1);
    }
}
