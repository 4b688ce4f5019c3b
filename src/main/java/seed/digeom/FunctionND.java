package seed.digeom;

/** A real function of N variables on a domain. */
public abstract class FunctionND {

	public abstract double eval(double[] x);

	public abstract IDomain getDomain();
}
