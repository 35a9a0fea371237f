/*
 * Runs steps on the event dispatch thread from the test thread and carries their results and
 * exceptions back, sends mouse clicks, and polls a condition until it holds. Every helper blocks
 * the caller through invokeAndWait, so none may be called on the event thread itself.
 */
package com.lorvelix;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Runs test steps on the event dispatch thread and sends mouse clicks as a user's would arrive.
 */
public final class SwingTests {

    private SwingTests() {
    }

    public static <T> T edt(Callable<T> step) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        // Exceptions, checked or not, are caught on the event thread and thrown again on the
        // caller's, so a test sees the step's own exception rather than a wrapped one.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(step.call());
            }
            catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    public static void edt(Runnable step) throws Exception {
        SwingUtilities.invokeAndWait(step);
    }

    /**
     * Presses, releases and clicks the left button at (x, y), once for each click count up to
     * clicks, as a multiple click arrives.
     */
    public static void click(Component c, int x, int y, int clicks) throws Exception {
        edt(() -> {
            for (int count = 1; count <= clicks; count++) {
                // All three events of one click share a timestamp; the click count rises 1, 2, 3
                // for a triple click.
                long when = System.currentTimeMillis();
                for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                    // Only the press carries the button-down mask, since the button is up again
                    // once released.
                    int modifiers = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
                    c.dispatchEvent(new MouseEvent(c, id, when, modifiers, x, y, count, false, MouseEvent.BUTTON1));
                }
            }
        });
    }

    /**
     * Waits on the test thread, up to two seconds, for a condition checked on the event thread.
     */
    public static boolean waitFor(BooleanSupplier condition) throws Exception {
        // 100 tries 20 ms apart make about two seconds plus the time each check takes. A timeout
        // returns false rather than throwing, so the caller asserts on it.
        for (int i = 0; i < 100; i++) {
            if (edt(() -> condition.getAsBoolean()))
                return true;
            Thread.sleep(20);
        }
        return false;
    }
}
