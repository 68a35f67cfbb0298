/*
 * Swallows every byte written; Server wraps it to silence standard output.
 */
package lenz.htw.hamidagaa;

import java.io.OutputStream;

final class NullOutputStream extends OutputStream
{

    @Override
    public final void write(int b)
    {
    }

}
