package app.window;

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
        // APPEARANCE_LIGHT_STATUS_BARS bit (8) changes and other appearance flags stay as they
        // are.
        controller.setSystemBarsAppearance(8, 8);
    }

    public static void clearLightStatusBars(WindowInsetsController controller) {
        // Value 0 under mask 8 clears just that bit.
        controller.setSystemBarsAppearance(0, 8);
    }

    public static int getSdkExtensionVersion() {
        // 30 is API level R; SdkExtensions needs API 30 or later at runtime.
        return SdkExtensions.getExtensionVersion(30);
    }

    // ---------------------------------------------------------------------
    // LIGHT NAVIGATION BARS
    // ---------------------------------------------------------------------
    public static void setLightNavigationBars(WindowInsetsController controller) {
        // 16 is APPEARANCE_LIGHT_NAVIGATION_BARS, with the same value and mask rule as the status
        // bar methods.
        controller.setSystemBarsAppearance(16, 16);
    }

    public static void clearLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, 16);
    }
}
