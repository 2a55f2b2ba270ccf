/*
 * Pins down the static latch helpers, whose stored values persist between calls and are keyed by
 * latch name and key. Each test uses its own latch names, so state left by one test does not reach
 * another.
 */
package com.talvevel.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LatchesTest {
    @Test
    public void simpleLatchesStoreWhenSetElseReturnStored() {
        // Nothing is stored yet, so 0.0 comes back. A call with set true stores and returns 4.0,
        // and later unset calls return 4.0 whatever value they pass. Key q keeps its own state.
        assertEquals( 0.0, Latches.simpleLatch( "simple", "p", 4.0, false ), 0 );
        assertEquals( 4.0, Latches.simpleLatch( "simple", "p", 4.0, true ), 0 );
        assertEquals( 4.0, Latches.simpleLatch( "simple", "p", 9.0, false ), 0 );
        assertEquals( 0.0, Latches.simpleLatch( "simple", "q", 9.0, false ), 0 );
        // The boolean latch starts false and then holds true even when later called with false.
        assertFalse( Latches.simpleBoolLatch( "bool", "p", true, false ) );
        assertTrue( Latches.simpleBoolLatch( "bool", "p", true, true ) );
        assertTrue( Latches.simpleBoolLatch( "bool", "p", false, false ) );
    }

    @Test
    public void toggleLatchFreezesOnLockUntilUnlock() {
        // Locking freezes 5.0, so 7.0 is ignored. Unlocking returns the current 9.0, and the latch
        // then follows its input to 11.0.
        assertEquals( 5.0, Latches.toggleLatch( "toggle", "p", 5.0, true, false ), 0 );
        assertEquals( 5.0, Latches.toggleLatch( "toggle", "p", 7.0, false, false ), 0 );
        assertEquals( 9.0, Latches.toggleLatch( "toggle", "p", 9.0, false, true ), 0 );
        assertEquals( 11.0, Latches.toggleLatch( "toggle", "p", 11.0, false, false ), 0 );
    }

    @Test
    public void localMaxLatchesSavedValueAtPeakPastPlateau() {
        // Values rise 1, 3, 3 and then fall to 2. The latch returns 20, the saved value from the
        // first sample of the plateau, not 30, and keeps it when the value rises again to 5.
        assertEquals( 0.0, Latches.latchLocalMax( "max", "p", 1, 10 ), 0 );
        assertEquals( 0.0, Latches.latchLocalMax( "max", "p", 3, 20 ), 0 );
        assertEquals( 0.0, Latches.latchLocalMax( "max", "p", 3, 30 ), 0 );
        assertEquals( 20.0, Latches.latchLocalMax( "max", "p", 2, 40 ), 0 );
        assertEquals( 20.0, Latches.latchLocalMax( "max", "p", 5, 50 ), 0 );
    }
}
