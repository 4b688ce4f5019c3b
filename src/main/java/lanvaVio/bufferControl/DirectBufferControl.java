package lanvaVio.bufferControl;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.management.HotSpotDiagnosticMXBean;

import sun.misc.Unsafe;

/**
 * Hands out direct byte buffers and frees their memory when asked, rather than whenever the
 * garbage collector gets to them, keeping count of the direct memory in use.
 */
public class DirectBufferControl {

	private static final AtomicLong usedMemory = new AtomicLong();

	private static final long maxMemory;

	private static final Unsafe unsafe;
	static {
		try {
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			unsafe = (Unsafe) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// The JVM's limit on direct memory: -XX:MaxDirectMemorySize, which defaults to the heap's maximum
		long max = Long.parseLong(ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
				.getVMOption("MaxDirectMemorySize").getValue());
		maxMemory = max > 0 ? max : Runtime.getRuntime().maxMemory();
	}

	/** A new direct buffer of size bytes; OutOfMemoryError if that would pass getMaxMemory(). */
	public static ByteBuffer allocateDirect(int size) {
		long used = usedMemory.addAndGet(size);
		if (used > maxMemory) {
			usedMemory.addAndGet(-size);
			throw new OutOfMemoryError("Direct buffer memory: " + (used - size) + " + " + size + " > " + maxMemory);
		}
		try {
			return ByteBuffer.allocateDirect(size);
		} catch (OutOfMemoryError e) {
			usedMemory.addAndGet(-size);
			throw e;
		}
	}

	/** Frees the memory of a buffer from allocateDirect now. The buffer must not be used after. */
	public static void freeBuffer(ByteBuffer buf) {
		unsafe.invokeCleaner(buf);
		usedMemory.addAndGet(-buf.capacity());
	}

	/** Bytes handed out and not yet freed. */
	public static long getUsedMemory() {
		return usedMemory.get();
	}

	public static long getMaxMemory() {
		return maxMemory;
	}
}
