package lenz.htw.hamidagaa.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import unnamed.Texture;

/**
 * Server-side connection abstraction for one client. Holds name, socket and streams.
 */
public final class ClientConnection {
  /** Team name as sent by the client */
  public String teamName;

  /** Socket */
  public Socket socket;

  /** Input stream of socket */
  public InputStream input;

  /** Output stream of socket */
  public OutputStream output;

  /** Whether the client is still connected or not */
  public volatile boolean connected = true;

  /** The decoded logo image that the client sent */
  private Texture logo;
  /** The Base64-encoded logo image string obtained from the client */
  public String encodedLogo; // this is only converted to a Texture when accessed the first time

  public ClientConnection(Socket socket) throws IOException {
    this.socket = socket;
    output = socket.getOutputStream();
    input = socket.getInputStream();
  }

  public final Texture getLogo() {
    // The logo is decoded only once. encodedLogo is cleared afterwards, so later calls return the
    // cached texture.
    if(logo == null) {
      logo = decodeLogo(encodedLogo);
      encodedLogo = null;
    }
    return logo;
  }

  private Texture decodeLogo(String encodedLogo) {
    try {
      byte[] data = Base64.getDecoder().decode(encodedLogo);
      checkLogoSize(data);
      try(ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
        // The 5 is the mipmap level count passed on to Texture. Because it is not 1, mipmapping is
        // enabled.
        return new Texture(bais, 5);
      }
    } catch(Exception e) {
      throw new RuntimeException("Client " + teamName + " image not correctly decoded", e);
    }
  }

  /** Reads only the image header and rejects logos that are not 256x256. */
  private static void checkLogoSize(byte[] data) throws IOException {
    // The size is checked from the image header alone, before the whole image is decoded into a
    // texture. This way a client cannot force decoding of an image that is not 256x256.
    try(ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
      // createImageInputStream can return null, and getImageReaders is never called with null.
      Iterator<ImageReader> readers = iis == null ? null : ImageIO.getImageReaders(iis);
      if(readers == null || !readers.hasNext())
        throw new IOException("Unsupported logo image format");
      ImageReader reader = readers.next();
      try {
        // The reader is set to seekForwardOnly and ignoreMetadata, so only the header is parsed.
        reader.setInput(iis, true, true);
        if(reader.getWidth(0) != 256 || reader.getHeight(0) != 256)
          throw new IOException("Logo image must be 256x256");
      } finally {
        reader.dispose();
      }
    }
  }
}
