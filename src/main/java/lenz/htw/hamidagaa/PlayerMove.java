/*
 * Move tagged with its player index. Game.isPossible fills in the capture details when the move
 * jumps, and the render loop advances its animation angle.
 */
package lenz.htw.hamidagaa;

public final class PlayerMove extends Move
{

    public int player;

    /**
     * Used for animation.
     */
    public float angle;
    public int capturedIndex;
    public int capturedPiece;

    public PlayerMove(int player, int from, int to)
    {
        super(from, to);
        this.player = player;
    }

    @Override
    public final String toString()
    {
        return player + ": " + super.toString();
    }

}
