package seed.optimization.genetic;

/** Settings of MegaSuperHyperGeneticProblemPacifier. */
public class MSHGPPConfig {
	/** Individuals kept from one generation to the next. */
	public int populationSize = 20;
	/** Children each individual has in a generation. */
	public int numChildren = 2;
	/** If true, the first population is spread about the starting point, else over the domain. */
	public boolean initFromCurrent = true;
}
