package pl.syrato.math;

/**
 * Curve function calculator.
 */
public abstract class Curve {
	/**
	 * Calculate function value related to x.
	 * 
	 * @param X
	 *            numeric value.
	 * @return numeric value depending on curve algorithm.
	 */
	public abstract double evaluate(double X);
}
