package app.webbridge;

// Handed to NativeVideoRecorder.stop; the recorder delivers the file through BillingCallbacks.
public interface RecordingCallback {
}
