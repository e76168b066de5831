/*
 * Maps profile-install result codes to their names and sends only codes 6, 7 and 8 to the Android
 * error log, tagged "ProfileInstaller", with the data as the attached throwable.
 */
package app.profile;

import android.util.Log;

import java.io.Serializable;

import app.logging.ResultLogger;

public final class ProfileInstallResultLogger implements ResultLogger {
    public final int mode;

    // ---------------------------------------------------------------------
    // CONSTRUCTOR
    // ---------------------------------------------------------------------
    public ProfileInstallResultLogger(int mode) {
        this.mode = mode;
    }

    // ---------------------------------------------------------------------
    // LOGGER INTERFACE
    // ---------------------------------------------------------------------
    @Override
    public void log(int code, Serializable data) {
        // Mode 1 is silent; other modes log only the failure results.
        if (mode != 1) {
            String result;
            // Code 9 and any unlisted code get an empty name.
            switch (code) {
                case 1: result = "RESULT_INSTALL_SUCCESS"; break;
                case 2: result = "RESULT_ALREADY_INSTALLED"; break;
                case 3: result = "RESULT_UNSUPPORTED_ART_VERSION"; break;
                case 4: result = "RESULT_NOT_WRITABLE"; break;
                case 5: result = "RESULT_DESIRED_FORMAT_UNSUPPORTED"; break;
                case 6: result = "RESULT_BASELINE_PROFILE_NOT_FOUND"; break;
                case 7: result = "RESULT_IO_EXCEPTION"; break;
                case 8: result = "RESULT_PARSE_EXCEPTION"; break;
                case 10: result = "RESULT_INSTALL_SKIP_FILE_SUCCESS"; break;
                case 11: result = "RESULT_DELETE_SKIP_FILE_SUCCESS"; break;
                default: result = "";
            }

            // For example, code 1 or code 2 returns here without logging, while code 7 is logged
            // as RESULT_IO_EXCEPTION.
            if (code != 6 && code != 7 && code != 8) {
                return;
            }

            // data must be null or a Throwable, otherwise the cast throws ClassCastException.
            Log.e("ProfileInstaller", result, (Throwable) data);
        }
    }

    // Has no effect.
    private final void ignoreResult(int code, Serializable data) {
    }
}
