import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import lenz.htw.hamidagaa.Move;
import lenz.htw.hamidagaa.net.NetworkClient;

/**
 * A player that asks its user for each move: connects to the server with a name and a logo, prints
 * each move the server announces, and on its turn reads "from to" (cells 0..48, row by row) from
 * standard input.
 * <p>
 * Run with: java -cp target/classes examples/ConsoleClient.java localhost NAME
 */
public class ConsoleClient
{

    public static void main(String[] args) throws IOException
    {
        String hostname = args.length > 0 ? args[0] : "localhost";
        String teamName = args.length > 1 ? args[1] : "CONSOLE";

        // The logo must be 256x256: the team's initial on a coloured square.
        BufferedImage logo = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = logo.createGraphics();
        g.setColor(new Color(40, 90, 160));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 200));
        // An empty team name makes substring(0, 1) throw before any connection is made.
        g.drawString(teamName.substring(0, 1), 60, 200);
        g.dispose();

        NetworkClient client = new NetworkClient(hostname, teamName, logo);
        System.out.println("Player " + client.getMyPlayerNumber() + ", " + client.getTimeLimitInSeconds() + " s per move, latency "
            + client.getExpectedNetworkLatencyInMilliseconds() + " ms");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try
        {
            // The loop ends only by an exception: a kick, the end of the game, or bad input.
            while (true)
            {
                Move move = client.receiveMove();
                // A null move means this player must answer now; any other value is announced and
                // only printed.
                if (move != null)
                {
                    System.out.println("Move " + move);
                    continue;
                }
                System.out.print("Your move (from to): ");
                // End of input gives a null line, and fewer than two numbers or a non-number throw
                // too; all of these are RuntimeExceptions, so they end the loop through the catch
                // below.
                String[] cells = in.readLine().trim().split("\\s+");
                client.sendMove(new Move(Integer.parseInt(cells[0]), Integer.parseInt(cells[1])));
            }
        }
        catch (RuntimeException e)
        {
            // kicked, or the game is over
            System.out.println(e.getMessage());
        }
    }

}
