/*
 * Dagger provider binding for PersistenceUtils, marked singleton. It has no dependencies, so it
 * needs no attach or getDependencies, and get just calls the no-argument constructor.
 */
package wsk.key.p12.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link PersistenceUtils}.
 */
public final class PersistenceUtils$$InjectAdapter
        extends Binding<PersistenceUtils>
        implements Provider<PersistenceUtils> {

    public PersistenceUtils$$InjectAdapter() {
        super("wsk.key.p12.operation.PersistenceUtils", "members/wsk.key.p12.operation.PersistenceUtils", true, PersistenceUtils.class);
    }


    @Override
    public PersistenceUtils get() {
        PersistenceUtils result = new PersistenceUtils();
        return result;
    }

}
