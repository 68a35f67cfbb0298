/*
 * Checks the handshake between GameServer and NetworkClient. A raw socket sends the byte 2 and
 * must get the byte 1 back. Four players then connect, and the test checks that team names are cut
 * to 15 characters and upper-cased, that seats follow connection order and that the time limit
 * given to the GameServer reaches each client.
 */
package lenz.htw.hamidagaa;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import lenz.htw.hamidagaa.net.GameServer;
import lenz.htw.hamidagaa.net.NetworkClient;

class NetworkTest
{

    @Test
    void handshakeDropsOtherVersionsAndSanitizesNames() throws Exception
    {
        GameServer hub = new GameServer(3);
        FutureTask<Void> server = Player.host(() -> {
            hub.hostGame(22144, false);
            return null;
        });

        Socket outdated = null;
        // hostGame runs on another thread, so the connect is retried every 100 ms; the assertion
        // gives up after about 50 tries.
        for (int tries = 0; outdated == null; tries++)
        {
            try
            {
                outdated = new Socket("localhost", 22144);
            }
            catch (ConnectException e)
            {
                assertTrue(tries < 50);
                Thread.sleep(100);
            }
        }
        outdated.getOutputStream().write(2);
        assertEquals(1, outdated.getInputStream().read());

        Player[] players = {
            new Player("a very long team name", 22144, false),
            new Player("bob_{1}~", 22144, false),
            new Player("C", 22144, false),
            new Player("D", 22144, false)
        };
        // starts the players one after another, so they are seated in this order
        Player.host(() -> null, players);
        // Waits up to 10 s for hostGame to return; the non-greedy players with no script send 0 ->
        // 0 and are kicked.
        server.get(10, TimeUnit.SECONDS);

        assertEquals("A VERY LONG TEA", hub.clients[0].teamName);
        // "bob_{1}~" keeps its length of 8, but each of _ { } ~ turns into a space.
        assertEquals("BOB  1  ", hub.clients[1].teamName);
        for (int i = 0; i < 4; i++)
        {
            // the player's thread notes its number once its client is connected
            while (players[i].number < 0)
            {
                Thread.sleep(10);
            }
            assertEquals(i, players[i].number);
            // The hub was built with 3, and every client reports 3 seconds.
            assertEquals(3, players[i].client.getTimeLimitInSeconds());
        }
        assertThrows(RuntimeException.class, () -> players[0].client.sendMove(null));
        outdated.close();
    }

    @Test
    void clientRefusesALogoThatIsNot256x256BeforeConnecting()
    {
        // nothing listens on this port: a connection attempt would throw ConnectException
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> new NetworkClient("localhost", 22149, "X", new BufferedImage(128, 256, BufferedImage.TYPE_INT_RGB)));
        // Nothing listens on the port, so connecting would throw ConnectException, a checked
        // IOException that assertThrows would not accept. The RuntimeException shows that the size
        // is checked first.
        assertTrue(e.getMessage().contains("256x256"));
    }

}
