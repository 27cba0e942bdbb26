/*
 * Empty singleton that Dagger can create through its @Inject constructor; it holds no state.
 */
package wsk.key.p12.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {
    @Inject
    public PersistenceUtils()
    {

    }

}
