/*
 * Dagger provider binding that builds OperationManager through its constructor. attach looks up
 * the BackgroundExecutor binding by key, getDependencies declares it as a constructor dependency,
 * and get calls the constructor with that executor.
 */
package wsk.key.p12.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * A binding for {@link OperationManager}.
 */
public final class OperationManager$$InjectAdapter
        extends Binding<OperationManager>
        implements Provider<OperationManager> {
    private Binding<BackgroundExecutor> executor;

    public OperationManager$$InjectAdapter() {
        // The true argument marks the binding singleton, matching @Singleton on OperationManager.
        super("wsk.key.p12.operation.OperationManager", "members/wsk.key.p12.operation.OperationManager", true, OperationManager.class);
    }


    @Override
    public void attach(Linker linker) {
        executor = (Binding<BackgroundExecutor>)linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", OperationManager.class, getClass().getClassLoader());
    }


    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(executor);
    }


    @Override
    public OperationManager get() {
        OperationManager result = new OperationManager(executor.get());
        return result;
    }

}
