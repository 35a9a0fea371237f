/*
 * Paints ShadowBorder and HexagonalBorder onto a white image and checks single pixels: the outline
 * in the label's red foreground, a light gray shadow for ShadowBorder, and white where corners are
 * cut or nothing is drawn.
 */
package com.lorvelix.plaf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.border.Border;

import org.junit.jupiter.api.Test;

class CellBorderTest {

    /**
     * Packed ARGB values, in the form BufferedImage.getRGB returns them.
     */
    private static final int WHITE = Color.WHITE.getRGB();
    private static final int RED = Color.RED.getRGB();

    /** Paints the border on white over the whole image, with a red foreground. */
    private static BufferedImage paint(Border border, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        // The label only supplies the foreground colour; it is never shown.
        JLabel label = new JLabel();
        label.setForeground(Color.RED);
        border.paintBorder(label, g, 0, 0, width, height);
        g.dispose();
        return image;
    }

    @Test
    void shadowBorderLeavesRoomForOffsetShadow() {
        ShadowBorder border = new ShadowBorder();
        // One pixel for the outline on every side, plus two more on the right and bottom for the
        // shadow.
        assertEquals(new Insets(1, 1, 3, 3), border.getBorderInsets(new JLabel()));

        BufferedImage image = paint(border, 50, 30);
        // Outline x 0..47, y 0..27; shadow x 48..49 from y 3 down, and y 28..29 from x 3 on.
        assertEquals(RED, image.getRGB(0, 0));
        assertEquals(RED, image.getRGB(47, 27));
        // The right-hand shadow starts 3 pixels down, so the pixel at y 2 above it stays white.
        assertEquals(Color.lightGray.getRGB(), image.getRGB(49, 3));
        assertEquals(Color.lightGray.getRGB(), image.getRGB(3, 29));
        assertEquals(WHITE, image.getRGB(49, 2));
        assertEquals(WHITE, image.getRGB(2, 29));
        assertEquals(WHITE, image.getRGB(20, 10));
    }

    @Test
    void hexagonalBorderCutsItsCornersInsideShadowRoom() {
        // 40 by 30 leaves the same two pixels of shadow room right and below as ShadowBorder does,
        // so the outline ends at x 37 and y 27.
        BufferedImage image = paint(new HexagonalBorder(), 40, 30);
        // Outline x 0..37, y 0..27, corners cut 6 pixels each way.
        assertEquals(WHITE, image.getRGB(0, 0));
        assertEquals(WHITE, image.getRGB(2, 2));
        assertEquals(RED, image.getRGB(6, 0));
        assertEquals(RED, image.getRGB(31, 0));
        // The top edge ends at 37 - 6 = 31, so x 33 is already past the corner.
        assertEquals(WHITE, image.getRGB(33, 0));
        assertEquals(RED, image.getRGB(0, 6));
        // (3, 3) lies on the cut from (0, 6) to (6, 0), where x + y = 6.
        assertEquals(RED, image.getRGB(3, 3));
        assertEquals(RED, image.getRGB(0, 21));
        assertEquals(RED, image.getRGB(37, 15));
        assertEquals(RED, image.getRGB(15, 27));
        // (34, 24) lies on the same kind of cut at the bottom right corner, 3 in from 37 and 27.
        assertEquals(RED, image.getRGB(34, 24));
        assertEquals(WHITE, image.getRGB(39, 15));
    }
}
