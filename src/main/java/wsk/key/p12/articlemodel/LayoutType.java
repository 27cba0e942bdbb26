/*
 * Two plain constants; they carry no data or behavior.
 */
package wsk.key.p12.articlemodel;

/**
 * The direction in which an article's tiles follow one another.
 */
public enum LayoutType
{
	HORIZONTAL,
	VERTICAL
}
