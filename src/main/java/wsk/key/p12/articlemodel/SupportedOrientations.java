/*
 * Three plain constants, with BOTH covering either orientation.
 */
package wsk.key.p12.articlemodel;

/**
 * The device orientations an article or app may be shown in.
 */
public enum SupportedOrientations
{
	LANDSCAPE_ONLY,
	PORTRAIT_ONLY,
	BOTH
}
