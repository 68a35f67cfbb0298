package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.lwjgl.opengl.GL11;

/**
 * Bitmap font loaded from a {@literal <fontname>.font} resource.
 * <br>The file starts with the number of glyph columns and rows and the glyph edge offsets per row,
 * followed by the glyph image.
 */
public final class BitmapFont {
  private final Texture texture;
  private final int charsPerRow, rows;
  private final float[][] charCoords; // normalized horizontal glyph edges per row

  /**
   * Create a new Font from resource with given name.
   *
   * @param resourceName Resource name of a {@literal <fontname>.font} file
   */
  public BitmapFont(String resourceName) {
    float max = 0.0f;
    try(InputStream is = getClass().getResourceAsStream("/res/fonts/" + resourceName + ".font")) {
      DataInputStream dis = new DataInputStream(is);
      // Single signed bytes are read, so a file header can describe at most 127 columns and 127
      // rows.
      charsPerRow = dis.readByte();
      rows = dis.readByte();
      charCoords = new float[rows][charsPerRow + 1];
      for(int row = 0; row < rows; row++) {
        // Column 0 is always the left edge at 0, so glyph k in a row spans entries k to k+1.
        charCoords[row][0] = 0;
        for(int i = 1; i <= charsPerRow; i++)
          charCoords[row][i] = dis.readShort();
        // Only the last edge of each row is compared. This assumes the edges increase within a
        // row, and max is the widest row's right edge.
        max = Math.max(max, charCoords[row][charsPerRow]);
      }

      // Load image
      texture = new Texture(is, 6);
    } catch(IOException e) {
      throw new RuntimeException("Unable to load font: " + resourceName, e);
    }

    // Normalize to texture coordinate range [0;1]
    for(int row = 0; row < rows; row++)
      for(int i = 1; i <= charsPerRow; i++)
        charCoords[row][i] /= max;

    // This sets global GL state as a side effect of constructing a font, not state per font.
    GL11.glAlphaFunc(GL11.GL_GEQUAL, 0.5f);
  }

  /**
   * Draw text horizontally centered at x = 0.
   *
   * @param y y position
   * @param charSize Character height
   * @param text Text to draw. Glyphs are indexed starting at ' '
   */
  public final void drawCentered(float y, float charSize, String text) {
    float width = 0.0f;
    for(int i = 0; i < text.length(); i++) // Calculate text width
      width += (charCoords[(text.charAt(i) - 32) / charsPerRow][(text.charAt(i) - 32) % charsPerRow + 1]
                   - charCoords[(text.charAt(i) - 32) / charsPerRow][(text.charAt(i) - 32) % charsPerRow])
             *charsPerRow*charSize/2.0f;
    drawText(0.0f - width / 2.0f, y, 0.0f, charSize, text);
  }

  /**
   * Draw text with given character size.
   *
   * @param x x position
   * @param y y position
   * @param z z position
   * @param charSize Character height
   * @param text Text to draw. Glyphs are indexed starting at ' '
   */
  public final void drawText(float x, float y, float z, float charSize, String text) {
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getTextureId());
    GL11.glBegin(GL11.GL_QUADS);
    float y0, x0, x1, nextX;
    for(int i = 0; i < text.length(); i++) {
      // Rows count from the top of the image, but textures are uploaded bottom-up, so row r starts
      // at v = 1 - r/rows.
      y0 = 1.0f - (float)((text.charAt(i) - 32)/charsPerRow) / rows;
      x0 = charCoords[(text.charAt(i) - 32) / charsPerRow][(text.charAt(i) - 32) % charsPerRow];
      x1 = charCoords[(text.charAt(i) - 32) / charsPerRow][(text.charAt(i) - 32) % charsPerRow + 1];
      // The width scales with charsPerRow/2. A glyph whose width is exactly an average cell,
      // 1/charsPerRow, is drawn half as wide as it is tall.
      nextX = x + (x1 - x0) * charsPerRow * charSize / 2.0f;
      GL11.glTexCoord2f(x0, y0);
      GL11.glVertex3f(   x,     y + charSize, z);
      GL11.glTexCoord2f(x0, y0 - 1.0f / rows);
      GL11.glVertex3f(   x,     y, z);
      GL11.glTexCoord2f(x1, y0 - 1.0f / rows);
      GL11.glVertex3f(   nextX, y, z);
      GL11.glTexCoord2f(x1, y0);
      GL11.glVertex3f(   nextX, y + charSize, z);
      x = nextX;
    }
    GL11.glEnd();
  }
}
