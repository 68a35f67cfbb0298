package unnamed;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Texture loader for basically all kinds of textures.
 * <p>
 * Uses java.awt.image.BufferedImage to read the actual image files which will not be kept when the reading is done.
 */
public final class Texture {
  /** OpenGL identifier number of texture */
  private int textureId;

  // Read images without ImageIO's file cache
  static { ImageIO.setUseCache(false); }

  /**
   * Load a texture from a resource. Names not starting with '/' are looked up in /res/textures/.
   *
   * @param name Resource name of texture
   */
  public Texture(String name) {
    String path = name;
    if(!path.startsWith("/"))
      path = "/res/textures/" + path;
    this.loadFromStream(name, getClass().getResourceAsStream(path), 1, false);
  }

  /**
   * Load a texture from input stream.
   *
   * @param is Stream data to read
   * @param mipmapLayers = 1: Base level only<br>&gt; 1: Number of mipmap levels
   */
  public Texture(InputStream is, int mipmapLayers) {
    // Any count other than 1 turns on generation of mipmaps.
    this(is, mipmapLayers, mipmapLayers != 1);
  }

  /**
   * Load a texture from input stream.
   *
   * @param is Stream data to read
   * @param mipmapLayers = 1: Base level only<br>&gt; 1: Number of mipmap levels
   * @param useMipmapping Whether to generate mipmaps; falls back to the base level if this is not available
   */
  private Texture(InputStream is, int mipmapLayers, boolean useMipmapping) {
    this.loadFromStream("input stream", is, mipmapLayers, useMipmapping);
  }

  /** Uses the provided image data to upload it buffer and set required texture options, then closes the stream. */
  private void loadFromStream(String source, InputStream is, int mipmapLayers, boolean useMipmapping) {
    try(is) {
      // ImageIO.read returns null for an unknown format, which triggers the NullPointerException
      // caught below.
      BufferedImage loadedImage = ImageIO.read(is);

      this.uploadImage(loadedImage);

      // The amount of layers needed
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, mipmapLayers-1);

      if(useMipmapping) {
        try {
          // Mipmap enhancement if the system supports it
          GL11.glEnable(GL11.GL_TEXTURE_2D);
          GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D); // OpenGL3 function -> IllegalStateException if not available
        } catch(IllegalStateException ise) {
          // Set usable level to 0 because OpenGL3 is not available
          GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        }
      }
    } catch(IOException | NullPointerException e) {
      throw new RuntimeException("Unable to read texture from stream: " + source, e);
    }
  }

  /** Uploads the pixel data of an image into a new texture. */
  private void uploadImage(BufferedImage image) {
    // Create the internal pixel data.
    // See if we have alpha to use
    final int width = image.getWidth(), height = image.getHeight();
    // Using 3 bytes per pixel leaves rows that are not multiples of 4 bytes whenever the width is
    // not a multiple of 4, so the rows are uploaded with an unpack alignment of 1.
    ByteBuffer buffer = ByteBuffer.allocateDirect((image.getColorModel().hasAlpha() ? 4 : 3) * width * height);
    // Rows are stored bottom-up to match OpenGL's texture origin at the lower left.
    for(int y = height - 1; y >= 0; --y) {
      for(int x = 0; x < width; ++x) {
        int pixel = image.getRGB(x, y); // 0xAARRGGBB
        buffer.put((byte) (pixel >> 16)); // RED
        buffer.put((byte) (pixel >>  8)); // GREEN
        buffer.put((byte) pixel);         // BLUE
        if(image.getColorModel().hasAlpha())
          buffer.put((byte) (pixel >>> 24)); // Alpha
      }
    }
    buffer.flip();

    // Upload this pixel data to our new texture
    textureId = GL11.glGenTextures();
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
    GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, image.getColorModel().hasAlpha() ? GL11.GL_RGBA : GL11.GL_RGB, width, height, 0, image.getColorModel().hasAlpha() ? GL11.GL_RGBA : GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, buffer);
  }

  public final int getTextureId() {
    return textureId;
  }
}
