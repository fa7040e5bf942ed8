/*
 * Stand-in for the phone's Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no package
 * registry serves. It holds only what this game calls: 4444 ARGB pixels, with no manipulation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    /** 16 bits a pixel: 4 each of alpha, red, green and blue, from the high bits down. */
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws width x height pixels at x, y. They go through the Graphics as an image, so its
     * translation and clip apply; with transparency set, the alpha of each pixel applies too.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // Ignores manipulation and format, reading 4444 unflipped; the real class also flips,
        // rotates and takes other formats.
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int alpha = transparency ? (p >> 12) & 0xF : 0xF;
                argb[row * width + col] = (alpha * 17) << 24 | (((p >> 8) & 0xF) * 17) << 16
                        | (((p >> 4) & 0xF) * 17) << 8 | (p & 0xF) * 17;
            }
        }
        graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Copies width x height pixels from x, y of the image behind the Graphics, alpha included.
     * Only an image made by DirectUtils.createImage can be read.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
            int width, int height, int format) {
        DirectUtils.ArgbImage image = ((DirectUtils.ArgbGraphics) graphics).image;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = image.argb[(y + row) * image.width + x + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 16) & 0xF000
                        | (c >>> 12) & 0x0F00 | (c >>> 8) & 0x00F0 | (c >>> 4) & 0x000F);
            }
        }
    }
}
