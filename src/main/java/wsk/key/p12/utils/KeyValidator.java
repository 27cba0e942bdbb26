package wsk.key.p12.utils;

/**
 * Interface for validating keys.
 */
public interface KeyValidator
{
    /**
     * @param key Key
     * @return True if the key is valid. False otherwise
     */
    public boolean validateKey(ModificationKey key);
}
