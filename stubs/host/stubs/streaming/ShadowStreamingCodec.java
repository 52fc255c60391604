// Stand-in for the native engine's link to the streaming host (library luajit-oculus), as
// StreamingCodec reads it: the host's H.264 access units, one per getVideoBuffer call, and the
// host's picture size, both set by the run.
package stubs.streaming;

import com.soltato.orbx.StreamingCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(StreamingCodec.class)
public class ShadowStreamingCodec {
  private static final Queue<byte[]> accessUnits = new ConcurrentLinkedQueue<>();
  private static volatile int hostWidth;
  private static volatile int hostHeight;

  /** A new stream from the host: its picture size and the access units it will send. */
  public static void stream(int width, int height, List<byte[]> units) {
    hostWidth = width;
    hostHeight = height;
    accessUnits.clear();
    accessUnits.addAll(units);
  }

  @Implementation
  protected int getVideoBuffer(long appPtr, ByteBuffer byteBuffer) {
    byte[] unit = accessUnits.poll();
    if (unit == null) {
      return 0;
    }
    byteBuffer.clear();
    byteBuffer.put(unit);
    return unit.length;
  }

  @Implementation
  protected int getHostWidth(long appPtr) {
    return hostWidth;
  }

  @Implementation
  protected int getHostHeight(long appPtr) {
    return hostHeight;
  }
}
