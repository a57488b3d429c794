import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
  public static final Font font;
  public static final byte wideWidth;
  public static final byte fontHeight;
  public static final byte asciiWidth;
  public static final byte halfHeight;

  static {
    font = Font.getFont(0, 0, Font.SIZE_SMALL);
    // The width of one CJK glyph is used as the full-width cell size. For example, a width of 12
    // gives an asciiWidth of 6.
    wideWidth = (byte) font.stringWidth("\u5b57");
    // The line height is taken one pixel less than the font reports.
    fontHeight = (byte) (font.getHeight() - 1);
    asciiWidth = (byte) (wideWidth >> 1);
    halfHeight = (byte) (fontHeight >> 1);
  }

  public static void drawString(Graphics g, String str, int x, int y, int anchor, int color) {

    g.setColor(color);

    // drawString does not accept VCENTER: shift up by half a line and anchor at TOP instead
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= halfHeight;
      anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
    }

    g.drawString(str, x, y, anchor);
  }

  public static final byte charWidth(char ch) {
    return (byte) font.charWidth(ch);
  }

  public static final short stringWidth(String str) {
    return (short) font.stringWidth(str);
  }

  public static void drawOutlined(Graphics g, String str, int x, int y, int anchor, int color,
      int outlineColor) {

    if ((anchor & Graphics.VCENTER) != 0) {
      y -= halfHeight;
      anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
    }

    // A negative outlineColor turns the outline off, so only the main text is drawn.
    if (outlineColor >= 0) {
      g.setColor(outlineColor);

      // Four copies shifted one pixel each way form the outline; the main text is drawn last so it
      // sits on top.
      g.drawString(str, x + 1, y, anchor);
      g.drawString(str, x - 1, y, anchor);
      g.drawString(str, x, y + 1, anchor);
      g.drawString(str, x, y - 1, anchor);
    }

    g.setColor(color);
    g.drawString(str, x, y, anchor);
  }
}
