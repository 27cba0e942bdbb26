/*
 * Places one card type at a fixed top and left cell position within a layout grid.
 */
package wsk.key.p12.model.vo;

import java.io.Serializable;

/**
 * A fixed cell of a layout that holds a card of the given type.
 */
public class IslandDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;
	public int top;
	public int left;
	public String cardType;
}
