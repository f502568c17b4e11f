/*
 * Logging hook whose log method discards its message, so each call has no effect.
 */
package pl.syrato.log;

public class Log2 {

	public static void log(String msg) {
	}
}
