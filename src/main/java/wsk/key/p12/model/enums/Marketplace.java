/*
 * Either the Google store, or NONE when no store is used.
 */
package wsk.key.p12.model.enums;

/**
 * The store that sells the app's products.
 */
public enum Marketplace {
	GOOGLE, NONE
}
