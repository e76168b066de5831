package app.window;

import android.os.Build;
import android.os.ext.SdkExtensions;
import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowCompat {
    public static void setDecorFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(true);
    }

    // ---------------------------------------------------------------------
    // LIGHT STATUS BARS
    // ---------------------------------------------------------------------
    public static void setLightStatusBars(WindowInsetsController controller) {
        // The first argument is the value and the second the mask, so only the
        // APPEARANCE_LIGHT_STATUS_BARS bit changes and other appearance flags stay as they
        // are.
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void clearLightStatusBars(WindowInsetsController controller) {
        // Value 0 under that mask clears just that bit.
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static int getSdkExtensionVersion() {
        // SdkExtensions needs API 30 or later at runtime.
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }

    // ---------------------------------------------------------------------
    // LIGHT NAVIGATION BARS
    // ---------------------------------------------------------------------
    public static void setLightNavigationBars(WindowInsetsController controller) {
        // The same value and mask rule as the status bar methods.
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void clearLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
