package lenz.htw.hamidagaa;

/**
 * A move of one piece between two cells; cells are numbered row by row, 0 to 48.
 */
public class Move
{

    /**
     * Cell index is row * 7 + column, so cell 23 is row 3, column 2. Neither field is
     * range-checked here.
     */
    public int from;
    public int to;

    public Move(int from, int to)
    {
        this.from = from;
        this.to = to;
    }

    @Override
    public String toString()
    {
        return from + " -> " + to;
    }

}
