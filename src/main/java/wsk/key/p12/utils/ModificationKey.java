package wsk.key.p12.utils;

/**
 * An opaque token. Whoever holds the key an object was handed may modify that object; keys are
 * compared by identity.
 */
public final class ModificationKey {
}
