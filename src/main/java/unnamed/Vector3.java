package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class Vector3 {
  public float x, y, z;

  /** Allocates a direct float buffer for the given number of floats in native byte order. */
  public static FloatBuffer allocateFloatBuffer(int size) {
    // A size of n floats needs n*4 bytes; the native order is what LWJGL expects for direct
    // buffers.
    return ByteBuffer.allocateDirect(size << 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
  }

  public Vector3() { }

  public Vector3(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  @Override
  public final String toString() {
    return "x=" + x + " y=" + y + " z=" + z;
  }
}
