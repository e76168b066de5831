/*
 * Runs one of the tuner's two capture loops: action 0 selects the float loop, and any other value
 * selects the 16-bit integer loop.
 */
package app.webbridge;

import com.synezo.app.NativeTuner;

public final class TunerTask implements Runnable {
    public final int action;
    public final NativeTuner tuner;

    public TunerTask(NativeTuner t, int action) {
        this.action = action;
        this.tuner = t;
    }

    @Override public void run() {
        if (action == 0) NativeTuner.callRunFloatLoop(tuner);
        else NativeTuner.callRunInt16Loop(tuner);
    }
}
