/*
 * Robolectric shadow for PrintManager that records each print call as the job name followed by the
 * media size id.
 */
package com.synezo.app;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// The host's print service: records each job that reaches the PrintManager.
@Implements(PrintManager.class)
public class PrintRecorder {
    /**
     * The list is static, so its entries outlive a single test unless something clears them.
     */
    static final List<String> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        jobs.add(name + " " + attributes.getMediaSize().getId());
        // The caller gets no PrintJob back; the recorded string is the only trace of the call.
        return null;
    }
}
