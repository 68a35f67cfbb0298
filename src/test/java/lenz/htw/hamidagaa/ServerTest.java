package lenz.htw.hamidagaa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.Display;

import lenz.htw.hamidagaa.net.GameServer;
import unnamed.BitmapFont;
import unnamed.ShaderProgram;
import unnamed.Texture;

class ServerTest
{

    @Test
    void mainTakesAFlagWhereANumberCouldStand() throws Exception
    {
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
        Player.host(() -> {
            hub.hostGame(22145, false);
            return null;
        }, Player.four(22145, false)).get(30, TimeUnit.SECONDS);

        Display.create();
        try
        {
            assertNotEquals(0, new ShaderProgram("render").getProgramId());
            assertNotEquals(0, new ShaderProgram("fast").getProgramId());
            new BitmapFont("font");
            assertNotEquals(0, new Texture("bg.jpg").getTextureId());
            assertNotEquals(0, hub.clients[0].getLogo().getTextureId());
        }
        finally
        {
            Display.destroy();
        }
    }

}
