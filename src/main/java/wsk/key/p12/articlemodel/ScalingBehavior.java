/*
 * Four plain constants with no data; how each applies lies with the callers.
 */
package wsk.key.p12.articlemodel;

/**
 * How content is scaled into its bounds: kept at its size, fitted inside keeping its aspect,
 * filling the bounds keeping its aspect, or stretched.
 */
public enum ScalingBehavior
{
	NONE,
	FIT,
	FILL,
	STRETCH
}
