/*
 * Checks the single-instance lock and the elevation helper through their static methods.
 */
package com.quaviria.launcher.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void aSecondInstanceIsRefusedUntilTheLockIsReleased() {
        // tryAcquire succeeds once, fails while the lock is held and succeeds again after release;
        // the last release frees it for other tests.
        assertTrue(SingleInstanceLock.tryAcquire());
        try {
            assertFalse(SingleInstanceLock.tryAcquire());
        } finally {
            SingleInstanceLock.release();
        }
        assertTrue(SingleInstanceLock.tryAcquire());
        SingleInstanceLock.release();
    }

    @Test
    void elevationIsNotNeededOutsideWindows() {
        assertTrue(ElevationHelper.isRunningAsAdmin());
        ElevationHelper.ensureElevated();
    }
}
