package biz.c24;

/**
 * An interface identifying objects that can be cloned.  This is similar to java's Cloneable Interface
 * except that it requires clone() to be implemented.
 *
 */
public interface C24Cloneable extends Cloneable {

	/**
	 * Equivalent to Object.clone(), however the method
	 * can be implemented in any way the object wishes.
	 * Normally this will just return Object.clone() as required
	 * for Cloneable objects but can be overriden to either return a
	 * deep clone or to perform additional work.
	 */
	public Object clone();
}
