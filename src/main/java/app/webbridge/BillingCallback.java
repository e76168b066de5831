package app.webbridge;

// Handed to NativeVideoRecorder.start; the recorder reports start errors through BillingCallbacks.
public interface BillingCallback {
}
