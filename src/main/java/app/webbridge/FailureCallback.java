package app.webbridge;

// Told the store's message when a purchase, subscription or restore fails.
public interface FailureCallback {
    void onFailure(String error);
}
