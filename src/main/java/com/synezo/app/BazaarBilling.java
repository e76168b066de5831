/*
 * Stands in for store billing. Nothing is connected, launched or queried: each method either calls
 * its callback at once on the calling thread or does nothing, and a null callback always turns the
 * call into a no-op.
 */
package com.synezo.app;

import android.app.Activity;
import android.content.Context;

import androidx.activity.result.ActivityResultRegistry;

import app.webbridge.FailureCallback;
import app.webbridge.ReloadListener;

/**
 * Billing stub for builds without store billing. Purchase, subscription and restore
 * requests report a failure message; verification requests invoke their callback directly.
 */
public class BazaarBilling {

    /**
     * The context is not kept.
     */
    public BazaarBilling(Context context) {
        // Nothing to initialize.
    }

    /**
     * Connect and disconnect change no state, so isConnected keeps returning false.
     */
    public void connect() {}

    public void disconnect() {}

    public boolean isConnected() {
        return false;
    }

    /**
     * The failure callback runs before this method returns, so callers see the failure
     * synchronously.
     */
    public void buyPro(Activity activity,
                       ActivityResultRegistry registry,
                       FailureCallback onFailure) {
        if (onFailure != null) {
            onFailure.onFailure("\u067e\u0631\u062f\u0627\u062e\u062a \u0641\u0631\u0648\u0634\u06af\u0627\u0647\u06cc \u062f\u0631 \u0646\u0633\u062e\u0647 \u0633\u0627\u06cc\u062a \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a.");
        }
    }

    /**
     * The subscription kind has no effect on the outcome.
     */
    public void subscribePro(Activity activity,
                             ActivityResultRegistry registry,
                             String kind,
                             FailureCallback onFailure) {
        if (onFailure != null) {
            onFailure.onFailure("\u0627\u0634\u062a\u0631\u0627\u06a9 \u0641\u0631\u0648\u0634\u06af\u0627\u0647\u06cc \u062f\u0631 \u0646\u0633\u062e\u0647 \u0633\u0627\u06cc\u062a \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a.");
        }
    }

    public void restorePro(FailureCallback onFailure) {
        if (onFailure != null) {
            onFailure.onFailure("\u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0641\u0631\u0648\u0634\u06af\u0627\u0647\u06cc \u062f\u0631 \u0646\u0633\u062e\u0647 \u0633\u0627\u06cc\u062a \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a.");
        }
    }

    /**
     * The message passed here is the same string that subscribePro passes.
     */
    public void restoreSubscription(FailureCallback onFailure) {
        if (onFailure != null) {
            onFailure.onFailure("\u0627\u0634\u062a\u0631\u0627\u06a9 \u0641\u0631\u0648\u0634\u06af\u0627\u0647\u06cc \u062f\u0631 \u0646\u0633\u062e\u0647 \u0633\u0627\u06cc\u062a \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a.");
        }
    }

    /**
     * Both verify methods report success at once by calling onReload, so any reload logic runs on
     * the caller's thread before the method returns.
     */
    public void verifyProOwnership(ReloadListener callback) {
        if (callback != null) callback.onReload();
    }

    public void verifySubscription(ReloadListener callback) {
        if (callback != null) callback.onReload();
    }
}
