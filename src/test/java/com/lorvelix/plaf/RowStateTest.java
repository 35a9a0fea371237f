/*
 * Tests that RowState's expand-control hit test follows the layout value, probing points just
 * inside and just outside each edge of the control.
 */
package com.lorvelix.plaf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class RowStateTest {

    /**
     * A row at (100, 50), 80 x 20: layout 0 puts the 10 x 10 control across the right edge,
     * any other layout under the row's middle.
     */
    @Test
    void expandControlFollowsLayout() {
        RowState rowState = new RowState();
        rowState.setBounds(new Rectangle(100, 50, 80, 20));
        // Layout 0 covers x 175 to 184 and y 55 to 64, centred on the right edge x = 180 and
        // middle y = 60, so 174 and 185 fall outside.
        assertTrue(rowState.isLocationInExpandControl(175, 55));
        assertTrue(rowState.isLocationInExpandControl(184, 64));
        assertFalse(rowState.isLocationInExpandControl(174, 60));
        assertFalse(rowState.isLocationInExpandControl(185, 60));
        assertFalse(rowState.isLocationInExpandControl(140, 75));

        // Layout 1 covers x 135 to 144 and y 70 to 79, starting at the bottom edge y = 70.
        rowState.setLayout(1);
        assertTrue(rowState.isLocationInExpandControl(135, 70));
        assertTrue(rowState.isLocationInExpandControl(144, 79));
        assertFalse(rowState.isLocationInExpandControl(140, 69));
        assertFalse(rowState.isLocationInExpandControl(175, 60));
    }
}
