/*
 * Starts the server through main with "1" and "headless", and then hosts a game whose logos are
 * loaded in an LWJGL window. In that window the test loads shaders, a font, the background and a
 * client logo, and checks the pixel row order of a texture made from a small PNG.
 */
package lenz.htw.hamidagaa;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

import lenz.htw.hamidagaa.net.GameServer;
import unnamed.BitmapFont;
import unnamed.ShaderProgram;
import unnamed.Texture;

class ServerTest
{

    @Test
    void mainTakesAFlagWhereANumberCouldStand() throws Exception
    {
        // Non-greedy players with no script send 0 -> 0 on each turn and are kicked.
        Player[] players = Player.four(22135, false);
        Player.play(() -> {
            Server.main(new String[] {"1", "headless"});
            return null;
        }, players);

        for (Player player : players)
        {
            assertTrue(player.end.contains("kicked"), player.end);
        }
    }

    @Test
    void windowLoadsItsShadersFontBackgroundAndLogos() throws Exception
    {
        GameServer hub = new GameServer(1);
        // The game is played first, so that hub.clients holds the players' logos for the GL checks
        // below.
        Player.host(() -> {
            hub.hostGame(22145, false);
            return null;
        }, Player.four(22145, false)).get(30, TimeUnit.SECONDS);

        // The GL calls below need the context that Display.create makes current.
        Display.create();
        try
        {
            // A program id of 0 would mean that no GL object was made.
            assertNotEquals(0, new ShaderProgram("render").getProgramId());
            assertNotEquals(0, new ShaderProgram("fast").getProgramId());
            new BitmapFont("font");
            assertNotEquals(0, new Texture("bg.jpg").getTextureId());
            assertNotEquals(0, hub.clients[0].getLogo().getTextureId());

            // an RGB image five pixels wide has rows of 15 bytes, which are not padded to 4
            BufferedImage image = new BufferedImage(5, 2, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, 0xff0000);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, new Texture(new ByteArrayInputStream(png.toByteArray()), 1).getTextureId());
            // 5 x 2 pixels at 4 bytes each (RGBA) is 40 bytes.
            ByteBuffer pixels = BufferUtils.createByteBuffer(5 * 2 * 4);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            // the image's top row is the texture's second
            assertEquals(0xff, pixels.get(5 * 4) & 0xff);
            // Byte 21 is the green channel of the same pixel; it is 0, so the pixel is the red one
            // set at (0, 0).
            assertEquals(0, pixels.get(5 * 4 + 1));
        }
        finally
        {
            // The display is destroyed in finally, so it is released even when an assertion fails.
            Display.destroy();
        }
    }

}
