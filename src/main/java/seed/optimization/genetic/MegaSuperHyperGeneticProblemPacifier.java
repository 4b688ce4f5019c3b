package seed.optimization.genetic;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import seed.digeom.FunctionND;

/**
 * Genetic minimiser of a FunctionND within its domain's box. Each generation, every individual has
 * numChildren children, each a crossover with another individual plus a Gaussian mutation, kept in
 * the box; the best populationSize of parents and children survive.
 */
public class MegaSuperHyperGeneticProblemPacifier {
	private final MSHGPPConfig cfg;
	private final Random random = new Random();
	private FunctionND f;
	private double[] min, max;
	private double[][] pop;
	private double[] cost;
	private double mutationScale = 0.1;
	private int generation = 0;

	public MegaSuperHyperGeneticProblemPacifier(MSHGPPConfig cfg) {
		this.cfg = cfg;
	}

	public void setObjectiveFunction(FunctionND f) {
		this.f = f;
		min = f.getDomain().getBoundaryMin();
		max = f.getDomain().getBoundaryMax();
	}

	/** Makes the first population; the starting point is one of its individuals. */
	public void init(double[] start) {
		double[][] all = new double[cfg.populationSize][];
		double[] allCost = new double[all.length];
		all[0] = clamp(start.clone());
		for (int i = 1; i < all.length; i++) {
			all[i] = new double[start.length];
			for (int k = 0; k < start.length; k++)
				all[i][k] = cfg.initFromCurrent ? start[k] + mutationScale * (max[k] - min[k]) * random.nextGaussian()
						: min[k] + (max[k] - min[k]) * random.nextDouble();
			clamp(all[i]);
		}
		for (int i = 0; i < all.length; i++)
			allCost[i] = f.eval(all[i]);
		pop = new double[all.length][];
		cost = new double[all.length];
		generation = 0;
		select(all, allCost);
	}

	/** Runs one generation. */
	public void refine() {
		int n = pop.length, nAll = n * (1 + cfg.numChildren);
		double[][] all = Arrays.copyOf(pop, nAll);
		double[] allCost = Arrays.copyOf(cost, nAll);
		for (int i = 0, c = n; i < n; i++)
			for (int j = 0; j < cfg.numChildren; j++, c++) {
				double[] mate = pop[random.nextInt(n)];
				double[] child = new double[pop[i].length];
				for (int k = 0; k < child.length; k++)
					child[k] = (random.nextBoolean() ? pop[i][k] : mate[k])
							+ mutationScale * (max[k] - min[k]) * random.nextGaussian();
				all[c] = clamp(child);
				allCost[c] = f.eval(child);
			}
		select(all, allCost);
		mutationScale = Math.max(mutationScale * 0.95, 1e-4);
		generation++;
	}

	/** The best individual so far. */
	public double[] getCurrentPos() {
		return pop[0].clone();
	}

	/** Its cost. */
	public double getCurrentValue() {
		return cost[0];
	}

	public void dumpStatus() {
		System.out.println("generation " + generation + ": best " + cost[0] + ", worst " + cost[cost.length - 1]
				+ ", mutation scale " + mutationScale);
	}

	/** Keeps the best of all as the population, best first. */
	private void select(double[][] all, double[] allCost) {
		Integer[] order = new Integer[all.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		Arrays.sort(order, Comparator.comparingDouble(i -> allCost[i]));
		for (int i = 0; i < pop.length; i++) {
			pop[i] = all[order[i]];
			cost[i] = allCost[order[i]];
		}
	}

	private double[] clamp(double[] x) {
		for (int k = 0; k < x.length; k++)
			x[k] = Math.min(Math.max(x[k], min[k]), max[k]);
		return x;
	}
}
