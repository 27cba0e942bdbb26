/*
 * An abstract, serializable scroll position; subclasses define both kinds of equality.
 */
package wsk.key.p12.model;

import java.io.Serializable;

public abstract class ScrollPosition implements Serializable {
	@Override
	public abstract boolean equals(Object other);
	public abstract boolean equalsIntervalIndexWindow(ScrollPosition other);
}
