/*
 * Stress-tests DirectBufferControl: ten threads fill interleaved slots of a shared array with
 * 10,000,000-byte direct buffers until done or out of memory, then free them. Main starts them 150
 * ms apart, then prints memory use and the shared counters every 100 ms, forever.
 */
package lanvaVio.bufferControl;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** Testing class for DirectBufferControl. */
public class DirectByteBufferControlTest {

	@SuppressWarnings("unused")
	public static void main(String[] args)  {
		try { Thread.sleep(3000); } catch(InterruptedException err) {}
		int n = 5000;
		int nThreads = 10;
		ByteBuffer[] buf = new ByteBuffer[n];
		Allocer[] alloc = new Allocer[nThreads];
		Thread[] thread = new Thread[nThreads];
		// Start the allocating threads staggered in time
		for(int i = 0; i < nThreads; i++) {
			// Thread i takes indices i, i+10, i+20 and so on, so no two threads write the same
			// slot.
			alloc[i] = new Allocer(buf, i, nThreads);
			thread[i] = new Thread(alloc[i]);
			thread[i].start();
			try { Thread.sleep(150); } catch(InterruptedException err) {}
		}
		while(true) {
			System.out.println(DirectBufferControl.getUsedMemory() + " / " + DirectBufferControl.getMaxMemory() + ", nA = " + Allocer.allocs + ", nD = " + Allocer.deallocs);
			try { Thread.sleep(100); } catch(InterruptedException err) {}
		}
	}


public static class Allocer implements Runnable {

	public static final AtomicInteger allocs = new AtomicInteger();
	public static final AtomicInteger deallocs = new AtomicInteger();

	public static String	merp = "rar";


	ByteBuffer[] buf;
	int start; // start index
	int skip;
	public boolean canDealloc = true; 

	public Allocer(ByteBuffer[] buf, int start, int skip) {	
		this.buf = buf;
		this.start = start;
		this.skip = skip;
	}

	public void run() {
		int i  = -1;
		try {
			for(i = start; i < buf.length; i += skip) {
				buf[i] = DirectBufferControl.allocateDirect(10000000);
				allocs.incrementAndGet();
				// i / skip counts this thread's own steps, so thread 3 logs at i = 3, 103, 203.
				if((i / skip) % 10 == 0) {
					System.out.println(start + ": Alloc " + i);
				}
			}
		}	catch(OutOfMemoryError err) {
			System.out.println(start + ": OOM at " + i);

		}
		// While canDealloc is false the thread keeps its buffers, polling every 10 ms.
		while(!canDealloc) {
			try { Thread.sleep(10); } catch(InterruptedException err) {}
		}
		for(i = start; i < buf.length; i += skip) {
			// Slots past the out-of-memory point stay null and are skipped.
			if(buf[i] != null) {
				DirectBufferControl.freeBuffer(buf[i]);
				deallocs.incrementAndGet();
			}
				if((i / skip) % 10 == 0) {
					System.out.println(start + ": Dealloc" + i);
				}
		}

	}
}
}
