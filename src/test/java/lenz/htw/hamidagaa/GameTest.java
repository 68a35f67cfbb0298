/*
 * Runs whole games over local sockets with scripted or greedy Player threads and checks seating,
 * announcements, kicks, captures and the winner. Player.play starts the server task, starts the
 * players 200 ms apart, waits up to 60 s for the server's result and then joins each player. Each
 * test uses its own port so that games cannot meet.
 */
package lenz.htw.hamidagaa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GameTest
{

    @Test
    void wholeGameEndsWithAWinner() throws Exception
    {
        // With no script, greedy players capture or step forward on every turn, which lets the
        // game reach a winner.
        Player[] players = Player.four(22141, true);
        int winner = Player.play(() -> Server.runOnceAndReturnTheWinner(1, 22141), players);

        assertTrue(winner >= 1 && winner <= 4, "winner " + winner);
        for (int i = 0; i < 4; i++)
        {
            // The players were started 200 ms apart, so connection order is array order and player
            // i gets seat i.
            assertEquals(i, players[i].number, "seats in connection order");
        }
    }

    @Test
    void stepsAndCapturesAreCheckedAndAnnounced() throws Exception
    {
        // Turn order is A, B, C, D, so the announcements run 10 -> 17, 22 -> 23, 38 -> 31, 26 ->
        // 25; then A's 2 -> 9 is refused and B jumps 23 -> 11, over (23 + 11) / 2 = 17.
        Player[] players = {
            // a step; then a step where a capture is possible
            new Player("A", 22142, false, 10, 17, 2, 9),
            // a step; then the capture of A's piece at 17
            new Player("B", 22142, false, 22, 23, 23, 11),
            new Player("C", 22142, false, 38, 31),
            new Player("D", 22142, false, 26, 25)
        };
        // The Game is built directly rather than through Server so that its board and winner can
        // be read once run returns.
        Game game = Player.play(() -> {
            Game hosted = new Game(1, false, 22142, false);
            hosted.run();
            return hosted;
        }, players);

        for (Player player : players)
        {
            assertEquals("10 -> 17", player.announced.get(0).toString(), player.name);
        }
        // A's step while a capture was possible is not announced, and A is kicked
        assertEquals("[10 -> 17, 22 -> 23, 38 -> 31, 26 -> 25, 23 -> 11]", players[3].announced.toString());
        assertTrue(players[0].end.contains("kicked"), players[0].end);
        assertEquals(0, game.board[17], "the captured piece leaves the board");
        // Cell 11 now holds value 2, the value Player gives B's pieces, including the one that
        // started on 22.
        assertEquals(2, game.board[11]);
        // every player was kicked in the end: a draw
        assertEquals(-1, game.winner);
    }

    @Test
    void invalidOrLateMovesAreKickedAndTheGameGoesOn() throws Exception
    {
        // LATE's script begins with a from below 0, so it lets its first turn time out; WRONG
        // sends 14 -> 16, which is checked as invalid.
        Player[] players = {
            new Player("LATE", 22143, false, -1, 0),
            new Player("WRONG", 22143, false, 14, 16),
            new Player("C", 22143, false, 38, 31),
            new Player("D", 22143, false)
        };
        Player.play(() -> Server.runOnceAndReturnTheWinner(1, 22143), players);

        // A turn that times out gets the same message as an invalid move.
        assertEquals("You got kicked because your move was invalid!", players[0].end);
        assertEquals("You got kicked because your move was invalid!", players[1].end);
        assertTrue(players[0].announced.isEmpty() && players[1].announced.isEmpty());
        // C's step is D's first announcement, so the game went on past both kicked players.
        assertEquals("38 -> 31", players[3].announced.get(0).toString());
    }

}
