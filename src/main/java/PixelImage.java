/*
 * Holds an image as a row-major array of 16-bit 4444 ARGB pixels, one short per pixel, drawn
 * through the com.nokia.mid.ui DirectGraphics API. One constructor decodes a resource into that
 * array. The other copies one cellW by cellH cell out of an already loaded sheet, so a sheet can
 * be cut into frames. draw blits the array with transparency at a screen point.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PixelImage {

  /**
   * Copies cellH rows of cellW pixels starting at column cellX*cellW and row cellY*cellH of the
   * source sheet. For example, cellX 2, cellY 1 and 12-pixel cells start at (24,12), and row i is
   * read from index 24 + (12 + i) * stride.
   */
  public PixelImage(PixelImage src, int cellX, int cellY, int cellW, int cellH, int maxCellsAcross, int maxCellsDown) {
    width = (short) cellW;
    height = (short) cellH;
    short sx = (short) (cellX * cellW), sy = (short) (cellY * cellH);
    int stride = src.width;
    pixels = new short[cellW * cellH];
    for (int i = 0; i < cellH; i++) {
      System.arraycopy(src.pixels, sx + ((sy + i) * stride), pixels, i * cellW, cellW);
    }
  }

  /**
   * Reads the whole resource into memory one byte at a time, closing the stream even if a read
   * fails, before decoding it.
   */
  public PixelImage(String path) throws Exception {
    InputStream is = CavemanMidlet.instance.getClass().getResourceAsStream(path);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int b = -1;
    try {
      while ((b = is.read()) != -1) {
        baos.write(b);
      }
    } finally {
      is.close();
    }
    byte[] data = baos.toByteArray();
    Image im = DirectUtils.createImage(data, 0, data.length);
    width = (short) im.getWidth();
    height = (short) im.getHeight();
    DirectGraphics dg = DirectUtils.getDirectGraphics(im.getGraphics());
    pixels = new short[width * height];
    dg.getPixels(pixels, 0, width, 0, 0, width, height, com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_4444_ARGB);
  }

  public void draw(Graphics g, int x, int y) {
    DirectUtils.getDirectGraphics(g).
            drawPixels(pixels, true, 0, width, x, y,
            width, height, 0, com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_4444_ARGB);
  }
  public short[] pixels;
  private short width;
  private short height;
}
