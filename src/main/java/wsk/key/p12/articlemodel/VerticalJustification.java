/*
 * Three plain constants mirroring HorizontalJustification for the vertical axis.
 */
package wsk.key.p12.articlemodel;

/**
 * Vertical placement of content inside its bounds.
 */
public enum VerticalJustification
{
	TOP,
	CENTER,
	BOTTOM
}
