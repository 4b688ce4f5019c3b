package lanvaVio;

import java.util.Random;

/** A source of random numbers; instance() is the one shared by everything that does not keep its own. */
public class RandomManager {
	private static RandomManager global;
	private final Random random;

	public RandomManager() {
		random = new Random();
	}

	public static synchronized RandomManager instance() {
		if (global == null)
			global = new RandomManager();
		return global;
	}

	/** Uniform in [min, max) */
	public double nextUniform(double min, double max) {
		return min + (max - min) * random.nextDouble();
	}

	public double nextNormal(double mean, double sigma) {
		return mean + sigma * random.nextGaussian();
	}
}
