/*
 * Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.DirectUtils, which no package
 * registry serves. It holds only what this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * Decodes image data into a mutable image that keeps every pixel's alpha, which the host's own
     * mutable images (opaque, starting white) would lose.
     */
    public static Image createImage(byte[] data, int offset, int length) {
        return new ArgbImage(Image.createImage(data, offset, length));
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** An image held as 32-bit ARGB pixels, one int per pixel in row-major order. */
    static class ArgbImage extends Image {
        final int width;
        final int height;
        final int[] argb;

        ArgbImage(Image decoded) {
            width = decoded.getWidth();
            height = decoded.getHeight();
            argb = new int[width * height];
            decoded.getRGB(argb, 0, width, 0, 0, width, height);
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public boolean isMutable() {
            return true;
        }

        public Graphics getGraphics() {
            // Nothing drawn through this changes argb, unlike a real mutable image.
            return new ArgbGraphics(this);
        }
    }

    /** The Graphics of an ArgbImage; DirectGraphics reads the image's pixels through it. */
    static class ArgbGraphics extends Graphics {
        final ArgbImage image;

        ArgbGraphics(ArgbImage image) {
            this.image = image;
        }
    }
}
