package pl.syrato.ispeedtest.engine;

/**
 * Base class for all iSpeedTest Engine Objects.
 */
public class BaseObject {

	/**
	 * The no-arg constructor does no work, so subclasses need no setup.
	 */
	public BaseObject() {
	}
}
