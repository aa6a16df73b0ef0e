/*
 * Single-method contract for objects that expose one value.
 */
package jalveno.scan;

public interface ValueHolder {
	Object getValue();
}
