/*
 * Exercises the public calls of four helper areas against the activity that AppTestBase starts:
 * the window-bar helpers, the exception handler's reflective pre-handler lookup, the
 * profile-install result logger and the bounded system-property readers. Each test sets up the
 * state it needs and calls the helper. It then checks the outcome through framework state, private
 * fields read by reflection, or log lines captured by ShadowLog. Tests that change SDK_INT or a
 * system property put the original back in a finally block, so later tests in the same JVM see it
 * unchanged.
 */
package com.synezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.ext.SdkExtensions;
import android.view.Window;
import android.view.WindowInsetsController;

import app.concurrent.SystemProperties;
import app.core.Keys;
import app.handler.AndroidExceptionHandler;
import app.profile.CoroutineSchedulerConfig;
import app.profile.ProfileInstallResultLogger;
import app.window.WindowCompat;

import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

// Jobs 20 to 23: the helper classes' public calls.
public class HelperJobsTest extends AppTestBase {
    @Test
    public void lightBarsChangeOnlyTheirOwnAppearanceBit() {
        Window window = activity.getWindow();
        WindowInsetsController bars = window.getInsetsController();
        // The -1 mask applies the opaque-status-bars value to every appearance bit, so the bars
        // start with only that flag (1) set. The assertions below can then show that each helper
        // touches only its own bit.
        bars.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_OPAQUE_STATUS_BARS, -1);
        WindowCompat.setLightStatusBars(bars);
        WindowCompat.setLightNavigationBars(bars);
        // 1 is the opaque flag kept from setup, 8 is the light-status-bars bit and 16 the
        // light-navigation-bars bit. Clearing each in turn leaves the other bits in place: 25,
        // then 17, then 1.
        assertEquals(1 | 8 | 16, bars.getSystemBarsAppearance());
        WindowCompat.clearLightStatusBars(bars);
        assertEquals(1 | 16, bars.getSystemBarsAppearance());
        WindowCompat.clearLightNavigationBars(bars);
        assertEquals(1, bars.getSystemBarsAppearance());
        // Turning decor fitting off first means the true checked below can only come from the
        // helper call, not from the window's default.
        window.setDecorFitsSystemWindows(false);
        WindowCompat.setDecorFitsSystemWindows(window);
        assertTrue(window.decorFitsSystemWindows());
        // The helper must report the same extension version as the platform does for the R
        // extension.
        assertEquals(SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R), WindowCompat.getSdkExtensionVersion());
    }

    @Test
    public void thePreHandlerIsLookedUpOnlyOnApi26And27() throws Exception {
        AndroidExceptionHandler handler = new AndroidExceptionHandler();
        assertSame(Keys.EXCEPTION_HANDLER, handler.key);
        // At the test's default SDK level the call leaves the handler itself in _preHandler, with
        // no lookup attempted.
        handler.handleException(null, new RuntimeException());
        assertSame(handler, ReflectionHelpers.getField(handler, "_preHandler"));
        int sdk = Build.VERSION.SDK_INT;
        // 27 is one of the two levels where the lookup runs. The real level was saved above so the
        // finally block can restore it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            // The JVM's Thread has no pre-handler: the lookup fails once, is kept, and nothing is thrown.
            handler.handleException(null, new RuntimeException());
            assertNull(ReflectionHelpers.getField(handler, "_preHandler"));
            // A second call must not throw either, and the null from the failed lookup stays
            // stored.
            handler.handleException(null, new RuntimeException());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void onlyFailedProfileInstallsAreLogged() {
        RuntimeException cause = new RuntimeException();
        ProfileInstallResultLogger logger = new ProfileInstallResultLogger(0);
        // Only code 7 carries the cause, so it is the only logged line expected to show a
        // throwable.
        for (int code : new int[] {1, 2, 6, 7, 8, 10, 99}) logger.log(code, code == 7 ? cause : null);
        // A logger built with 1 adds nothing for failure code 6, since only three lines are
        // expected in all.
        new ProfileInstallResultLogger(1).log(6, cause);
        // Each entry reads as log priority, message and throwable, and 6 is
        // android.util.Log.ERROR. Of codes 1, 2, 6, 7, 8, 10 and 99, only 6, 7 and 8 produce a
        // line.
        assertEquals("[6 RESULT_BASELINE_PROFILE_NOT_FOUND null, 6 RESULT_IO_EXCEPTION " + cause + ", 6 RESULT_PARSE_EXCEPTION null]",
                ShadowLog.getLogsForTag("ProfileInstaller").stream()
                        .map(l -> l.type + " " + l.msg + " " + l.throwable).collect(Collectors.toList()).toString());
    }

    @Test
    public void schedulerSettingsComeFromSystemPropertiesWithinBounds() {
        assertEquals(0, CoroutineSchedulerConfig.logger.mode);
        String name = "synezo.test.pool.size";
        // With the property unset, the default 4 comes back. The last two arguments bound the
        // accepted range, 1 to 8.
        assertEquals(4, SystemProperties.loadInt(name, 4, 1, 8));
        try {
            System.setProperty(name, "8");
            // 8 is the upper bound and is accepted, so the bound is inclusive. The long reader
            // follows the same rule.
            assertEquals(8, SystemProperties.loadInt(name, 4, 1, 8));
            assertEquals(8L, SystemProperties.loadLong(name, 4, 1, 8));
            // Both a non-number and 9, one past the maximum, make the read fail with
            // IllegalStateException. The bad value doubles as the assertion message.
            for (String bad : new String[] {"many", "9"}) {
                System.setProperty(name, bad);
                assertThrows(bad, IllegalStateException.class, () -> SystemProperties.loadInt(name, 4, 1, 8));
            }
        } finally {
            // Clearing the property keeps it from leaking into other tests that run in the same
            // JVM.
            System.clearProperty(name);
        }
    }
}
