package pl.syrato.math;

/**
 * Simple ramp function.
 */
public class LinearRamp extends Curve {
	private double min;
	private double max;

	/** Constructor */
	public LinearRamp(double min, double max) {
		super();
		this.min = min;
		this.max = max;
	}

	/** @return the upper bound of the ramp input. */
	public double getMax() {
		return max;
	}

	@Override
	public double evaluate(double x) {
		// Clamps to 0 below min and 1 above max; with min 10, max 20, x 15 gives 0.5.
		return x < min ? 0 : x > max ? 1 : ((x - min) / (max - min));
	}
}
