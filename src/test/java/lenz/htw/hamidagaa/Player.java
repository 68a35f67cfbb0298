package lenz.htw.hamidagaa;

import java.awt.image.BufferedImage;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import lenz.htw.hamidagaa.net.NetworkClient;

/**
 * A player's program in a thread of its own: it sends its scripted moves (a from below 0 lets that
 * turn time out), then, if greedy, a capture or a step forward from its own copy of the board, else
 * an invalid move.
 */
class Player extends Thread
{

    final String name;
    final int port;
    final int[] script;
    final boolean greedy;
    /**
     * Moves are appended by the player's thread while the test thread reads the list.
     */
    final List<Move> announced = new CopyOnWriteArrayList<>();
    /**
     * 0 is an empty cell; otherwise the value is the owner's seat + 1.
     */
    final byte[] board = new byte[49];
    volatile NetworkClient client;
    /**
     * Stays -1 until the client has connected; tests poll it.
     */
    volatile int number = -1;
    /** The library's message that ended the game for this player. */
    volatile String end;

    Player(String name, int port, boolean greedy, int... script)
    {
        this.name = name;
        this.port = port;
        this.greedy = greedy;
        this.script = script;
        // A player blocked in receiveMove must not keep the JVM alive after the tests.
        setDaemon(true);
        // Seat 0 holds 2, 3, 4 and 10, and seat 2 the mirrored 46, 45, 44 and 38. Seat 1 holds 14,
        // 21, 22 and 28, and seat 3 holds 34, 27, 26 and 20.
        for (int cell : new int[] {2, 3, 4, 10})
        {
            board[cell] = 1;
            board[48 - cell] = 3;
        }
        for (int cell : new int[] {14, 21, 22, 28})
        {
            board[cell] = 2;
            board[48 - cell] = 4;
        }
    }

    /** Four players named P0 to P3 without a script. */
    static Player[] four(int port, boolean greedy)
    {
        Player[] players = new Player[4];
        for (int i = 0; i < 4; i++)
        {
            players[i] = new Player("P" + i, port, greedy);
        }
        return players;
    }

    /** Starts the server, then the players one after another, so they are seated in this order. */
    static <T> FutureTask<T> host(Callable<T> server, Player... players) throws InterruptedException
    {
        FutureTask<T> task = new FutureTask<>(server);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        for (Player player : players)
        {
            player.start();
            // The pause lets each player connect before the next starts, so seats follow array
            // order.
            Thread.sleep(200);
        }
        return task;
    }

    /** Hosts a game to its end and waits until every player has read all that the server sent. */
    static <T> T play(Callable<T> server, Player... players) throws Exception
    {
        // Throws TimeoutException if the game runs past 60 s.
        T result = host(server, players).get(60, TimeUnit.SECONDS);
        for (Player player : players)
        {
            // Waits at most 10 s per player and does not fail if one is still running.
            player.join(10000);
        }
        return result;
    }

    @Override
    public void run()
    {
        try
        {
            for (int tries = 0; client == null; tries++)
            {
                try
                {
                    client = new NetworkClient("localhost", port, name, new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB));
                }
                catch (ConnectException e)
                {
                    // Gives up after 52 refused attempts, about 5 s.
                    if (tries > 50)
                    {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            number = client.getMyPlayerNumber();
            for (int next = 0;;)
            {
                Move move = client.receiveMove();
                if (move != null)
                {
                    announced.add(move);
                    board[move.to] = board[move.from];
                    board[move.from] = 0;
                    // Only a jump shifts the column by 2; a step shifts it by at most 1. The
                    // captured piece sits midway, e.g. (23 + 11) / 2 = 17.
                    if (Math.abs(move.to % 7 - move.from % 7) == 2)
                    {
                        board[(move.from + move.to) / 2] = 0;
                    }
                }
                else if (next < script.length)
                {
                    if (script[next] >= 0)
                    {
                        // Scripts hold (from, to) pairs, so their length must be even.
                        client.sendMove(new Move(script[next], script[next + 1]));
                    }
                    next += 2;
                }
                else
                {
                    client.sendMove(greedy ? choose() : new Move(0, 0));
                }
            }
        }
        catch (Exception e)
        {
            // A kick, the end of the game or a failed connection all end the thread, with the
            // message kept.
            end = e.getMessage();
        }
    }

    private Move choose()
    {
        // forward as (column, row), as in Game
        final int dx = new int[] {0, 1, 0, -1, 0}[number];
        final int dy = new int[] {0, 1, 0, -1, 0}[number + 1];
        Move step = null;
        for (int i = 0; i < board.length; i++)
        {
            final int column = i % 7 + dx;
            final int row = i / 7 + dy;
            // Skips cells that are not this seat's own and cells whose forward cell lies off the
            // board.
            if (board[i] != number + 1 || column < 0 || row < 0 || column > 6 || row > 6)
            {
                continue;
            }
            // Only the first free forward step is kept; any capture found returns at once, so a
            // capture beats a step.
            if (step == null && board[row * 7 + column] == 0)
            {
                step = new Move(i, row * 7 + column);
            }
            // a jump: one more cell forward and two sideways, over the cell one forward and one aside
            for (int side = -1; side <= 1; side += 2)
            {
                final int landColumn = column + dx + 2 * side * dy;
                final int landRow = row + dy + 2 * side * dx;
                final int jumped = (row + side * dx) * 7 + column + side * dy;
                // The landing cell is checked before jumped is read. jumped lies between the start
                // and the landing, so it is then on the board. From 10, seat 0 with side -1 lands
                // on 22 over 16.
                if (landColumn >= 0 && landRow >= 0 && landColumn <= 6 && landRow <= 6 && board[landRow * 7 + landColumn] == 0
                    && board[jumped] != 0 && board[jumped] != number + 1)
                {
                    return new Move(i, landRow * 7 + landColumn);
                }
            }
        }
        // With no capture and no step, 0 -> 0 is sent and the player is kicked.
        return step != null ? step : new Move(0, 0);
    }

}
