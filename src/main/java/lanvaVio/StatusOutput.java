package lanvaVio;

/** Progress of a long loop, printed at most every few seconds: "Class: i / total (p%)". */
public class StatusOutput {
	private final String name;
	private final long total, t0 = System.currentTimeMillis();
	private long lastPrint = t0;
	private static final long interval = 2000;

	public StatusOutput(Class<?> cls, long total) {
		this.name = cls.getSimpleName();
		this.total = total;
	}

	/** Reports that step i of total is being done */
	public void doStatus(long i) {
		long now = System.currentTimeMillis();
		if (now - lastPrint < interval)
			return;
		lastPrint = now;
		System.out.println(name + ": " + i + " / " + total + " (" + (100 * i / Math.max(total, 1)) + "%)");
	}

	public void done() {
		System.out.println(name + ": done, " + (System.currentTimeMillis() - t0) / 1000.0 + " s");
	}
}
