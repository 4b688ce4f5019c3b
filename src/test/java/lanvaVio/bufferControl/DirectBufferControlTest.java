/*
 * Allocates 1 MiB and 3 MiB through DirectBufferControl and checks that getUsedMemory follows each
 * allocateDirect and freeBuffer exactly, and that the JVM's own direct buffer pool, read through
 * its BufferPoolMXBean, drops by the freed size without waiting for garbage collection.
 */
package lanvaVio.bufferControl;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;

import junit.framework.TestCase;

public class DirectBufferControlTest extends TestCase {

	/** Counts what it hands out and frees, and freeing gives the JVM's direct memory back at once. */
	public void testAllocateAndFreeCounted() {
		BufferPoolMXBean direct = null;
		for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class))
			if (pool.getName().equals("direct"))
				direct = pool;
		long used0 = DirectBufferControl.getUsedMemory();
		ByteBuffer a = DirectBufferControl.allocateDirect(1 << 20);
		ByteBuffer b = DirectBufferControl.allocateDirect(3 << 20);
		// Relative to used0 so earlier allocations don't count: 1 MiB + 3 MiB = 4 << 20 bytes.
		assertEquals(used0 + (4 << 20), DirectBufferControl.getUsedMemory());
		assertTrue(a.isDirect() && b.capacity() == 3 << 20);

		long jvmHeld = direct.getMemoryUsed();
		DirectBufferControl.freeBuffer(b);
		assertEquals(used0 + (1 << 20), DirectBufferControl.getUsedMemory());
		assertTrue(direct.getMemoryUsed() <= jvmHeld - (3 << 20));
		DirectBufferControl.freeBuffer(a);
		assertEquals(used0, DirectBufferControl.getUsedMemory());
	}
}
