/*
 * Three plain constants with no fields or behavior of their own.
 */
package wsk.key.p12.articlemodel;

/**
 * Horizontal placement of content inside its bounds.
 */
public enum HorizontalJustification
{
	LEFT,
	CENTER,
	RIGHT
}
