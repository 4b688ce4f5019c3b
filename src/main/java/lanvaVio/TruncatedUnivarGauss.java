package lanvaVio;

import java.util.Random;

// Random number generator that draws from a Gaussian truncated to an interval [a,b].
// Depending on where the interval lies, one of several rejection samplers is used
// (normal, half-normal, uniform or exponential proposal).
//
// Most samplers work on the standard normal (mu = 0, sigma = 1); the general case is
// reduced to it by standardising the bounds.

public class TruncatedUnivarGauss extends Random {

	/**
	 * Checked exception so that a sampler that gives up is caught in nextTruncatedGaussian and
	 * another sampler is tried.
	 */
	private class TooManyAttemptsException extends Exception{
		public TooManyAttemptsException(){ super("Too many rejections in rejection sampling."); }
	}

	// mu is 0
	// sigma is 1

	private final double     r2p = Math.sqrt(2*Math.PI); // = 2.506628274631000502415765284811
	private final double     t1  = 0.15; // if the density at either bound is at most t1, use normal rejection in the central range
	private final double     t2  = 2.18; // density ratio up to which uniform rejection is used for one-sided intervals
	private final double     t3  = 0.725; // below this distance from the mean use half-normal rejection, otherwise exponential
	private final double     t4  = 0.45; // threshold between normal and exponential rejection for infinite bounds
	public   static final int maxAttempts=10000; // For throwing an exception

    public int method; // from 0 to 4 shows which algorithm is used to sample last point

	/**
	 * Draws from a Gaussian with the given mean and standard deviation, truncated to [a,b].
	 * @param mu the mean
	 * @param sigma the standard deviation
	 * @param a the lower bound
	 * @param b the upper bound
	 * @return the sampled value
	 */
	public final double nextTruncatedGaussian(double mu, double sigma, double a, double b){
	    // Standardise the bounds. A negative sigma swaps their order, so the inner call throws.
	    double l = (a-mu)/sigma, u = (b-mu)/sigma;
		return mu+sigma*nextTruncatedGaussian(l, u);
	}

	/**
	 * Draws from a standard normal distribution truncated to [a,b].
	 * @param a the lower bound
	 * @param b the upper bound, must be greater than a
	 * @return the sampled value
	 */
	public final double nextTruncatedGaussian(double a, double b){ // the main part

        if (b<=a)
        	throw new IllegalArgumentException("nextTruncatedGaussian must have b > a (a="+a+" b="+b+")");

        // Reset so that the fully unbounded case, which calls no sampler, reports 0.
        method=0;

		try {

			//peripheral range
			if(Double.isInfinite(a)){
				if(     Double.isInfinite(b)   ) return nextGaussian(); //range infinite, so use the default library method
				if(             b    >=-t4     ) return normalRejectionSample(a,b);
				                                 // Here b < -0.45, so -b is positive and can serve as
				                                 // the exponential rate.
				                                 return -exponentialRejectionSample(-b,-a);
			} else if(Double.isInfinite(b)){
				if(             a   <= t4 	   ) return normalRejectionSample(a,b);
				                                 return exponentialRejectionSample(a,b);
			} else if( a > 0 ){
                // Since 0 < a < b, r >= 1. Example: a=1, b=2 gives exp(1.5), about 4.48, which is
                // above t2.
                double r = gauss(a)/gauss(b);
				if(             r   <= t2	   )  return uniformRejectionSample(a,b);
				if(             a    < t3 	   )  return halfNormalRejectionSample(a,b);
				                                 return exponentialRejectionSample(a,b);
            } else if ( b < 0 ){
                double r = gauss(b)/gauss(a);
                if(             r   <= t2	   )  { return uniformRejectionSample(a,b);  }
				// Mirror the interval onto the positive axis and negate the result.
				if(             b    >-t3 	   )  { return -halfNormalRejectionSample(-b,-a);   }
				                                 { return -exponentialRejectionSample(-b,-a);  }
			} else if( gauss(a)<=t1 || gauss(b)<=t1 ){
				                   return normalRejectionSample(a,b);
			} else return uniformRejectionSample(a,b); //central range
		} catch (TooManyAttemptsException err) { // use different method when you try too many times
			System.err.println("WARNING: Too many attempts in Trucnated 1D Gaussian sampler (a="+a+", b="+b+").");
			// fall back to uniform rejection, then normal rejection
			try{    return uniformRejectionSample(a,b);
			}catch(TooManyAttemptsException err2){
			    try{    return normalRejectionSample(a, b);
			    }catch(TooManyAttemptsException err3){
			    	throw new RuntimeException("Too many attempts in Trucnated 1D Gaussian sampler (a="+a+", b="+b+".)");
			    }
			}
		}
	}

    // Rejection sampling from Normal(mu=0,sigma=1)
    public final double normalRejectionSample(double a, double b) throws TooManyAttemptsException{
		double x;
        method = 1;
		int attempts=0;
		do{	x = nextGaussian();
			// Gives up after maxAttempts draws, e.g. when [a,b] carries almost no probability
			// mass.
			if( ++attempts>maxAttempts ) throw new TooManyAttemptsException();
		} while(x<a || x>b);
		return x;
	}

	// half-rejection sampling from Normal(mu=0,sigma=1)
	// i.e. using the absolute value of a standard normal draw
	private final double halfNormalRejectionSample(double a, double b) throws TooManyAttemptsException{
		double x;
        method = 2;
        int attempts=0;
		// The absolute value folds the normal onto [0,inf). This is only called with a positive
		// lower bound.
		do{	x = StrictMath.abs(nextGaussian());
			if( ++attempts>maxAttempts ) throw new TooManyAttemptsException();
		} while(x<a || x>b);
		return x;
	}

	// Rejection sampling from Uniform(a,b)
	private final double uniformRejectionSample(double a, double b) throws TooManyAttemptsException{
		double gaussMax;
        method = 3;
		int attempts=0;

        // gaussMax is the density at the point of [a,b] nearest 0, so gauss(R)/gaussMax never
        // exceeds 1.
        if (a>0)    gaussMax = gauss(a);
        else if (b<0) gaussMax = gauss(b);
        else        gaussMax = 1/r2p; // == 0.3989422804014326779399460599343

        double R, u;
        do {
           	R = a+nextDouble()*(b-a);
			u = nextDouble();
            if( ++attempts>maxAttempts ) throw new TooManyAttemptsException();
		} while(u > gauss(R)/gaussMax);
		return R;
	}

	// Rejection sampling from Exponential(lambda=a), shifted to start at a

	public final double exponentialRejectionSample(double a, double b) throws TooManyAttemptsException{
		double x;
        method = 4;
		int attempts=0;
		// The rate equals a, so a must be positive.
		do{	x = a + nextExponential(a);
			if( ++attempts>maxAttempts ) throw new TooManyAttemptsException();
            if( x>b ) continue;
			double u = nextDouble();
			// This equals exp(-(x-a)^2/2): the acceptance is 1 at x=a and falls off with the
			// distance from a.
			if(u > StrictMath.exp(-0.5*(x*x+a*a)+a*x)) continue;
            else return x;
		} while(true);
	}

	/* Returns a random variate from an exponential distribution */
	public final double nextExponential (double l){
		// 1.0 - nextDouble() lies in (0,1], so the log is never taken of zero.
		return -StrictMath.log(1.0 - nextDouble()) / l;
	}

	/**
	 * The standard normal density.
	 *
	 * @param x The double value which to calculate N(x)
	 * @return N(x)
	 */
	private final double gauss(double x){
		return Math.exp(-(x*x)/2)/r2p;
	}

}
