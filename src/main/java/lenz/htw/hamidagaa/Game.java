/*
 * Runs one four-player match on a 7x7 board. run() asks each connected client in turn for a move
 * through the GameServer, kicks the sender of a missing or isPossible-rejected move, broadcasts
 * accepted moves, applies them to board and rescores. The first positive score ends the match and
 * sets winner, which the render thread reads along with board. In timed mode each move is handed
 * to Server.lastMove, and run() waits until the render loop clears it.
 */
package lenz.htw.hamidagaa;

import java.io.IOException;

import lenz.htw.hamidagaa.net.GameServer;
import unnamed.Texture;

public final class Game implements Runnable
{

    /**
     * run() indexes clients by player index 0 to 3.
     */
    private GameServer hub;

    /**
     * 7x7 board, row by row. Each cell holds 0 when empty, otherwise the
     * index of the owning player + 1.
     */
    final byte[] board = new byte[7 * 7];
    private final int[] scores = new int[4];

    /**
     * Forward direction of each player.
     * Player p moves by (DIRECTIONS[p], DIRECTIONS[p + 1]) as (column, row).
     */
    private static final int[] DIRECTIONS = {0, 1, 0, -1, 0};

    /**
     * 0 while the match runs; afterwards the winner's player number (index + 1), or -1 when the
     * top score is tied.
     */
    volatile int winner = 0;
    private final boolean timed;

    Game(int timeLimit, boolean timed, int port, boolean waitForConnections)
    {
        this.timed = timed;

        hub = new GameServer(timeLimit);
        hub.hostGame(port, waitForConnections);

        // Cell value is player index + 1. Each player starts on one edge and moves toward the
        // opposite one: player 0 from row 0 downward, 1 from column 0 rightward, 2 from row 6
        // upward, 3 from column 6 leftward.
        board[0 * 7 + 2] = 0b001;
        board[0 * 7 + 3] = 0b001;
        board[0 * 7 + 4] = 0b001;
        board[1 * 7 + 3] = 0b001;

        board[2 * 7 + 0] = 0b010;
        board[3 * 7 + 0] = 0b010;
        board[3 * 7 + 1] = 0b010;
        board[4 * 7 + 0] = 0b010;

        board[5 * 7 + 3] = 0b011;
        board[6 * 7 + 2] = 0b011;
        board[6 * 7 + 3] = 0b011;
        board[6 * 7 + 4] = 0b011;

        board[2 * 7 + 6] = 0b100;
        board[3 * 7 + 6] = 0b100;
        board[3 * 7 + 5] = 0b100;
        board[4 * 7 + 6] = 0b100;
    }

    @Override
    public final void run()
    {
        // Decremented only on a kick; otherwise the loop ends through scoring.
        int remainingAlivePlayersCount = scores.length;

        // Zero makes the first timed move's measured duration huge, so that move never sleeps.
        long startedMovingAt = 0;

        try
        {
            Thread.sleep(900);
        }
        catch (InterruptedException ignored)
        {
        }

        gameLoop:
        for (int player = 0; remainingAlivePlayersCount > 0; player = (player + 1) % scores.length)
        {
            if (!hub.clients[player].connected)
            {
                continue;
            }

            PlayerMove move = hub.requestMove(player);

            // A kicked player is marked disconnected, sent byte 207 and has its socket closed, so
            // later turns skip it; write or close failures are ignored.
            if (move == null || !isPossible(move))
            {
                System.out.println(getPlayerName(player) + "'s turn was invalid! KICKED!");

                hub.clients[player].connected = false;
                try
                {
                    // notify the client that it got kicked
                    hub.clients[player].output.write(207);
                    hub.clients[player].output.flush();
                }
                catch (IOException ignored)
                {
                }
                try
                {
                    hub.clients[player].socket.close();
                }
                catch (IOException ignored)
                {
                }
                --remainingAlivePlayersCount;
                continue;
            }

            // send the accepted move to all connected clients
            for (int i = 0; i < hub.clients.length; i++)
            {
                try
                {
                    if (hub.clients[i].connected)
                    {
                        hub.clients[i].output.write(move.from);
                        hub.clients[i].output.write(move.to);
                        hub.clients[i].output.flush();
                    }
                }
                catch (IOException e)
                {
                    System.err.println("Client " + hub.clients[i].teamName + " failed to receive move");
                    e.printStackTrace(System.err);
                }
            }

            // Applied after isPossible filled capturedIndex and capturedPiece, and before the move
            // is handed to Server.lastMove, so the render loop finds the moved piece at move.to.
            board[move.from] = 0;
            board[move.to] = (byte) (player + 1);
            if (move.capturedPiece > 0)
            {
                board[move.capturedIndex] = 0;
            }

            if (timed)
            {
                Server.lastMove = move;

                // Keeps timed moves at least 1200 ms apart.
                final long finishedMovingAt = System.currentTimeMillis();
                final long movingDuration = finishedMovingAt - startedMovingAt;
                if (movingDuration < 1200)
                {
                    try
                    {
                        Thread.sleep(1200 - movingDuration);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                }

                // Spins until the render loop nulls lastMove when its animation finishes.
                while (Server.lastMove != null)
                {
                    Thread.yield();
                }

                startedMovingAt = System.currentTimeMillis();
            }

            // Each player's goal is the edge opposite its start.
            scores[0] = countOwned(0, 6 * 7, 6 * 7 + 1, 6 * 7 + 2, 6 * 7 + 3, 6 * 7 + 4, 6 * 7 + 5, 6 * 7 + 6);
            scores[1] = countOwned(1, 6, 7 + 6, 2 * 7 + 6, 3 * 7 + 6, 4 * 7 + 6, 5 * 7 + 6, 6 * 7 + 6);
            scores[2] = countOwned(2, 0, 1, 2, 3, 4, 5, 6);
            scores[3] = countOwned(3, 0, 7, 2 * 7, 3 * 7, 4 * 7, 5 * 7, 6 * 7);

            int piecesCount[] = new int[scores.length];
            for (int i = 0; i < board.length; i++)
            {
                final int piece = board[i] - 1;
                if (piece >= 0)
                {
                    ++piecesCount[piece];
                    // Example: player 0 with 4 pieces, 3 of them on row 6, starts at score 3;
                    // counting its fourth piece gives 4 > 3, so the score drops to 0.
                    if (piecesCount[piece] > scores[piece])
                    {
                        // Not all of the player's pieces are in the goal
                        // row yet, so the player does not score.
                        scores[piece] = 0;
                    }
                }
            }

            // the game ends as soon as any player scores
            for (int i = 0; i < scores.length; i++)
            {
                if (scores[i] > 0)
                {
                    break gameLoop;
                }
            }
        }

        System.out.println("\nFinal result:");

        // Starting at -1 lets player 0 always take the lead; a later equal score sets -1, and a
        // later higher one replaces it. Scores 0,0,3,0 give 3; all zeros give -1.
        int bestScore = -1;
        int bestScorePlayer = 0;

        for (int player = 0; player < scores.length; player++)
        {
            try
            {
                hub.clients[player].socket.close();
            }
            catch (IOException ignored)
            {
            }

            final int score = scores[player];
            if (score > bestScore)
            {
                bestScorePlayer = player + 1;
                bestScore = score;
            }
            else if (score == bestScore)
            {
                bestScorePlayer = -1;
            }

            System.out.println(getPlayerName(player) + ": " + score);
        }

        // Written last, so the render thread only sees a final result.
        this.winner = bestScorePlayer;
    }

    /**
     * Reads only the first seven positions; each caller passes one seven-cell goal edge.
     */
    private int countOwned(int player, int... positions)
    {
        // all values are player + 1, thus we need to do the same to compare it:
        final int realPlayer = player + 1;

        int count = 0;
        for (int i = 0; i < 7; i++)
        {
            if (board[positions[i]] == realPlayer)
            {
                ++count;
            }
        }

        return count;
    }

    private boolean isOnBoard(int position)
    {
        return position >= 0 && position < board.length;
    }

    /**
     * Checks a move for move.player and records any capture on the move. Captures are mandatory:
     * if any of the player's pieces can capture, only a capture passes; otherwise only one step
     * forward does.
     */
    private boolean isPossible(PlayerMove move)
    {
        if (!isOnBoard(move.from) || board[move.from] != move.player + 1 || !isOnBoard(move.to) || board[move.to] != 0)
        {
            return false;
        }

        final int columnDelta = move.to % 7 - move.from % 7;
        final int rowDelta = move.to / 7 - move.from / 7;

        {
            // a capture is mandatory whenever any of the player's pieces can capture
            boolean playerCanKill = false;

            for (int i = 0; i < board.length; i++)
            {
                if (board[i] != move.player + 1)
                {
                    continue;
                }

                final int fromHorizontal = i % 7 + 2 * DIRECTIONS[move.player];
                final int fromVertical = i / 7 + 2 * DIRECTIONS[1 + move.player];

                for (int side = -1; side <= 1; side += 2)
                {
                    // The neighbouring index (p-1 or p+1 modulo 4) has a direction perpendicular
                    // to p's, so each piece tries a diagonal jump of two forward and two sideways.
                    final int perpendicularPlayer = (move.player + side + DIRECTIONS.length - 1) % (DIRECTIONS.length - 1);

                    final int toHorizontal = fromHorizontal + 2 * DIRECTIONS[perpendicularPlayer];
                    final int toVertical = fromVertical + 2 * DIRECTIONS[1 + perpendicularPlayer];
                    if (toHorizontal < 0 || toVertical < 0 || toHorizontal >= 7 || toVertical >= 7)
                    {
                        continue;
                    }

                    final int killMovePos = toHorizontal + toVertical * 7;
                    // Example: player 0's piece at cell 10 (row 1, column 3) tries cells 22 and
                    // 26, jumping over midpoints (22+10)/2 = 16 and (26+10)/2 = 18.
                    final int killPosition = (killMovePos + i) / 2;

                    if (board[killMovePos] == 0 && board[killPosition] != 0 && board[killPosition] != move.player + 1)
                    {
                        playerCanKill = true;
                        break;
                    }
                }
            }

            if (playerCanKill)
            {
                int killedPos = (move.from + move.to) / 2;
                final byte possiblyKilled = board[killedPos];

                if (possiblyKilled == 0 || possiblyKilled == move.player + 1)
                {
                    return false;
                }

                // Requires two cells along the forward axis and two sideways. Deltas are compared
                // per column and row, so a jump cannot wrap across a board edge, and the midpoint
                // above is exact.
                if (!((DIRECTIONS[move.player] == 0 && Math.abs(columnDelta) == 2 && rowDelta == 2 * DIRECTIONS[1 + move.player])
                    || (DIRECTIONS[1 + move.player] == 0 && Math.abs(rowDelta) == 2 && columnDelta == 2 * DIRECTIONS[move.player])))
                {
                    return false;
                }

                move.capturedIndex = killedPos;
                move.capturedPiece = possiblyKilled;
            }
            else
            {
                // No capture is possible here, so the move must be exactly one cell forward.
                if (columnDelta != DIRECTIONS[move.player] || rowDelta != DIRECTIONS[1 + move.player])
                {
                    return false;
                }
            }
        }

        return true;
    }

    final Texture getPieceTexture(int player)
    {
        return hub.clients[player].getLogo();
    }

    final String getPlayerName(int player)
    {
        return hub.clients[player].teamName;
    }

}
