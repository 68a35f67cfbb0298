/*
 * Starts a match and, unless headless, shows it with LWJGL. main parses arguments, creates the
 * Game, and either runs it directly or opens a window, starts the game thread when space is
 * pressed and renders at 30 frames per second. Each frame uploads the pieces as shader uniforms
 * over the background quad, then draws names, logos and the result with fixed-function OpenGL. The
 * render loop reads board and winner and animates lastMove, which the game thread sets and waits
 * on until the loop clears it. runOnceAndReturnTheWinner plays without a window.
 */
package lenz.htw.hamidagaa;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL20.*;

import java.io.PrintStream;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

import unnamed.BitmapFont;
import unnamed.ShaderProgram;
import unnamed.Texture;
import unnamed.Vector3;

public class Server
{

    private static final int DEFAULT_PORT = 22135;

    private static final Vector3[] PLAYER_COLORS = new Vector3[] {
        new Vector3(0.17f, 0.95f, 0.32f),
        new Vector3(0.81f, 0.58f, 0.46f),
        new Vector3(0.77f, 0.45f, 0.89f),
        new Vector3(0.71f, 0.73f, 0.76f)
    };

    private static Game game;
    
    /**
     * Move being animated, or null; set by Game.run in timed mode and cleared by the render loop.
     */
    static volatile PlayerMove lastMove = null;

    public static void main(String[] args)
    {
        int width = 1200;
        int height = 900;
        int timeLimit = 8;

        // Flags are matched case-insensitively anywhere in args and set to null there, so the
        // numbers below are parsed around them.
        boolean headless = hasFlag(args, "headless");
        boolean fast = hasFlag(args, "fast");


        if (hasFlag(args, "quiet"))
        {
            // discard everything written to standard output
            System.setOut(new PrintStream(new NullOutputStream()));
        }

        // Numbers are positional and must come before the flags, which hasFlag has nulled. "5" and
        // "5 headless" set only the time limit, "800 600" only the window size, and "5 800 600"
        // all three; a leftover word in a parsed position makes Integer.valueOf throw.
        if (args.length > 0 && args[0] != null && (args.length == 1 || args[1] == null || (args.length >= 3 && args[1] != null && args[2] != null)))
        {
            // time limit was supplied
            timeLimit = Integer.valueOf(args[0]);
        }

        if (args.length >= 2 && args[0] != null && args[1] != null && (args.length == 2 || args[2] == null))
        {
            // only the window size was supplied (i.e. 2 numbers)
            width = Integer.valueOf(args[0]);
            height = Integer.valueOf(args[1]);
        }
        else if (args.length >= 3 && args[0] != null && args[1] != null && args[2] != null)
        {
            width = Integer.valueOf(args[1]);
            height = Integer.valueOf(args[2]);
        }


        if (args.length == 0)
        {
            // should give some instructions
            System.out.println("Start with parameters: [<time limit to send move in seconds>] [<window width> <window height> | headless] [quiet] [fast]\n\tdefaults: " + timeLimit + " " + width + " " + height);
        }


        // Timed only with a display, since in headless mode nothing would clear Server.lastMove.
        game = new Game(timeLimit, !headless, DEFAULT_PORT, true);


        if (headless)
        {
            game.run();
            // game has finished without a display - nothing left to do
            return;
        }


        Thread gameThread = new Thread(game);
        // Daemon, so the game thread does not keep the JVM alive after the window closes.
        gameThread.setDaemon(true);


        try
        {
            Display.setDisplayMode(new DisplayMode(width, height));
            Display.create();
        }
        catch (LWJGLException e)
        {
            throw new RuntimeException("Unable to intialize display", e);
        }
        Display.setTitle("Hat Ähnlichkeit MIt DAme, Geht Aber Anders");


        Texture bgTexture = new Texture("bg.jpg");
        BitmapFont font = new BitmapFont("font");

        glMatrixMode(GL_PROJECTION);
        glLoadIdentity();

        glOrtho(-1, 1, -1, 1, 0, 1);

        glMatrixMode(GL_MODELVIEW);
        glLoadIdentity();

        ShaderProgram renderProgram = new ShaderProgram(fast ? "fast" : "render");
        glUseProgram(renderProgram.getProgramId());

        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_BLEND);

        glEnable(GL_TEXTURE_2D);

        glMatrixMode(GL_PROJECTION);
        glLoadIdentity();

        glMatrixMode(GL_MODELVIEW);
        glLoadIdentity();

        int glTime = 0;

        // Ensures the thread is started only once; a second start would throw.
        boolean shouldShowPressSpace = true;
        System.out.println("Press <space> to start the game...");

        while (!Display.isCloseRequested())
        {
            if (shouldShowPressSpace && Keyboard.isKeyDown(Keyboard.KEY_SPACE))
            {
                shouldShowPressSpace = false;
                gameThread.start();
            }

            glUseProgram(renderProgram.getProgramId());
            glUniform1i(glGetUniformLocation(renderProgram.getProgramId(), "time"), ++glTime);

            // Next pieces[] slot; it ends as the uploaded count, which is one more than the
            // occupied cells during a capture animation.
            int piecesCount = 0;
            for (int i = 0; i < game.board.length; i++)
            {
                final byte piece = game.board[i];
                if (piece == 0)
                {
                    continue;
                }

                float pieceX;
                final float pieceY;
                float pieceZ;

                if (lastMove != null && lastMove.to == i)
                {
                    // Eases from 0 to 1 as angle runs from 0 to pi, moving slowly at both ends.
                    final float tweenValue = (1 - (float) Math.cos(lastMove.angle)) / 2;

                    // Blends the from and to cells, centred so that column or row 3 maps to 0 and
                    // scaled by 2/3.5; column 6 lands at about 1.71.
                    pieceX = lastMove.from % 7 - 3;
                    pieceX *= (1 - tweenValue);
                    pieceX += (i % 7 - 3) * tweenValue;
                    pieceX *= (2 / 3.5f);

                    pieceZ = lastMove.from / 7 - 3;
                    pieceZ *= (1 - tweenValue);
                    pieceZ += (i / 7 - 3) * tweenValue;
                    pieceZ *= (2 / 3.5f);

                    // Only a capturing piece lifts, peaking at 0.5 halfway through the jump.
                    pieceY = (lastMove.capturedPiece > 0 ? ((float) Math.sin(tweenValue * Math.PI) / 2) : 0);
                }
                else
                {
                    pieceX = (i % 7 - 3) * (2 / 3.5f);
                    pieceY = 0;
                    pieceZ = (i / 7 - 3) * (2 / 3.5f);
                }

                // x is negated; w carries the cell value, the owner's index + 1.
                glUniform4f(glGetUniformLocation(renderProgram.getProgramId(), "pieces[" + piecesCount + "]"), -pieceX, pieceY, pieceZ, piece);
                ++piecesCount;

                // Game has already cleared the captured cell, so the victim is drawn as an extra
                // entry at capturedIndex, sinking to -0.6.
                if (lastMove != null && lastMove.capturedPiece > 0 && lastMove.to == i)
                {
                    final float tweenValue = (1 - (float) Math.cos(lastMove.angle)) / 2;

                    final float killedPieceX = (lastMove.capturedIndex % 7 - 3) * (2 / 3.5f);
                    final float killedPieceY = -tweenValue * 0.6f;
                    final float killedPieceZ = (lastMove.capturedIndex / 7 - 3) * (2 / 3.5f);

                    glUniform4f(glGetUniformLocation(renderProgram.getProgramId(), "pieces[" + piecesCount + "]"), -killedPieceX, killedPieceY, killedPieceZ, lastMove.capturedPiece);
                    ++piecesCount;
                }
            }

            glUniform1i(glGetUniformLocation(renderProgram.getProgramId(), "piecesCount"), piecesCount);

            if (lastMove != null)
            {
                // At 0.1 per frame, angle passes pi after 32 frames, about a second at 30 fps;
                // nulling lastMove releases the waiting game thread.
                lastMove.angle += 0.1f;
                if (lastMove.angle >= Math.PI)
                {
                    lastMove = null;
                }
            }

            // Drawn while renderProgram is bound, so the piece uniforms set above apply to this
            // quad.
            glBindTexture(GL_TEXTURE_2D, bgTexture.getTextureId());

            glBegin(GL_QUADS);
            {
                glTexCoord2f(0, 0);
                glVertex2i(-1, -1);

                glTexCoord2f(1, 0);
                glVertex2i(1, -1);

                glTexCoord2f(1, 1);
                glVertex2i(1, 1);

                glTexCoord2f(0, 1);
                glVertex2i(-1, 1);
            }
            glEnd();

            glUseProgram(0);

            glEnable(GL_TEXTURE_2D);

            // One row per player, 0.11 apart from the top: the logo sits at the left edge, with
            // the team name beside it in the player's colour.
            for (int i = 0; i < 4; i++)
            {
                glColor3f(PLAYER_COLORS[i].x, PLAYER_COLORS[i].y, PLAYER_COLORS[i].z);
                font.drawText(-0.88f, 0.87f - (0.11f * i), -1, 0.09f, game.getPlayerName(i));

                glBindTexture(GL_TEXTURE_2D, game.getPieceTexture(i).getTextureId());
                glBegin(GL_QUADS);
                {
                    glTexCoord2f(0, 0);
                    glVertex2f(-0.97f, 0.87f - (0.11f * i));

                    glTexCoord2f(1, 0);
                    glVertex2f(-0.90f, 0.87f - (0.11f * i));

                    glTexCoord2f(1, 1);
                    glVertex2f(-0.90f, 0.96f - (0.11f * i));

                    glTexCoord2f(0, 1);
                    glVertex2f(-0.97f, 0.96f - (0.11f * i));
                }
                glEnd();
            }

            glDisable(GL_TEXTURE_2D);

            // winner stays 0 until the match ends; a positive value shows that player's name, a
            // negative one a draw. The translucent band needs the blending enabled earlier.
            if (game.winner != 0)
            {
                glColor4f(0, 0, 0, 0.5f);
                glBegin(GL_QUADS);
                {
                    glVertex3f(-1, 0.5f, -1);
                    glVertex3f(-1, -0.5f, -1);
                    glVertex3f(1, -0.5f, -1);
                    glVertex3f(1, 0.5f, -1);
                }
                glEnd();

                glEnable(GL_TEXTURE_2D);
                glColor3f(1, 0.9f, 0.4f);

                if (game.winner > 0)
                {
                    font.drawCentered(0.15f, 0.22f, game.getPlayerName(game.winner - 1));
                    font.drawCentered(-0.44f, 0.50f, "WINS!");
                }
                else
                {
                    font.drawCentered(-0.27f, 0.60f, "DRAW!");
                }

                glDisable(GL_TEXTURE_2D);
            }

            Display.update();
            Display.sync(30);
        }

        Display.destroy();
    }

    /**
     * Matches case-insensitively and nulls only the first hit, so the number parsing in main skips
     * it.
     */
    private static boolean hasFlag(String[] args, String flag)
    {
        for (int i = 0; i < args.length; i++)
        {
            if (flag.equalsIgnoreCase(args[i]))
            {
                args[i] = null;
                return true;
            }
        }

        return false;
    }

    public static int runOnceAndReturnTheWinner(int timeToProvideMoveInSeconds)
    {
        return runOnceAndReturnTheWinner(timeToProvideMoveInSeconds, DEFAULT_PORT);
    }

    /**
     * Runs a match on the caller's thread with no display and no animation waits, passing false
     * for waitForConnections. Returns player number 1 to 4, or -1 for a draw.
     */
    public static int runOnceAndReturnTheWinner(int timeToProvideMoveInSeconds, int port)
    {
        game = new Game(timeToProvideMoveInSeconds, false, port, false);
        game.run();

        return game.winner;
    }

}
