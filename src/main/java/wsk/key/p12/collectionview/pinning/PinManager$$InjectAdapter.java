/*
 * Builds PinManager instances for the Dagger 1 object graph through constructor injection.
 * attach() looks up one binding for each of the nine constructor parameters. getDependencies()
 * reports those bindings to the graph. get() asks each binding for its value and passes the values
 * to the constructor. attach() must run before the other two methods, because the binding fields
 * stay null until it does.
 */
package wsk.key.p12.collectionview.pinning;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.ActivityLifecycleService;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.ExceptionUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<PinManager>} implementing constructor injection for
 * {@code constructor PinManager(OperationFactory,BackgroundExecutor,SignalFactory,NetworkUtils,ActivityLifecycleService,DatabaseUtils,PreferencesService,CollectionEvents,ExceptionUtils)}.
 */
public final class PinManager$$InjectAdapter extends Binding<PinManager> implements Provider<PinManager> {
    /**
     * Each field holds the binding for one PinManager constructor parameter and is null until
     * attach() fills it.
     */
    private Binding<OperationFactory> operationFactory;
    private Binding<BackgroundExecutor> executor;
    private Binding<SignalFactory> signalFactory;
    private Binding<NetworkUtils> networkUtils;
    private Binding<ActivityLifecycleService> activityLifecycleService;
    private Binding<DatabaseUtils> databaseUtils;
    private Binding<PreferencesService> preferenceService;
    private Binding<CollectionEvents> collectionEvents;
    private Binding<ExceptionUtils> exceptionUtils;

    /** Constructs a new {@code PinManager$$InjectAdapter}. */
    public PinManager$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, the singleton flag and the
        // requiring class. Passing true marks this binding as a singleton, which matches the
        // @Singleton annotation on PinManager.
        super("wsk.key.p12.collectionview.pinning.PinManager", "members/wsk.key.p12.collectionview.pinning.PinManager", true, PinManager.class);
    }

    /**
     * {@inheritDoc}
     *
     * Links the dependencies of this {@code Binding<PinManager>}.
     */
    @Override
    public void attach(Linker linker) {
        // Each key string must be the fully-qualified name of the requested type, or the linker
        // resolves a different binding. PinManager.class is recorded as the class that requires
        // the binding, and the adapter's own class loader is used to load it. The casts are
        // unchecked.
        operationFactory = (Binding<OperationFactory>) linker.requestBinding("wsk.key.p12.operation.OperationFactory", PinManager.class, getClass().getClassLoader());
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", PinManager.class, getClass().getClassLoader());
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", PinManager.class, getClass().getClassLoader());
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("wsk.key.p12.utils.NetworkUtils", PinManager.class, getClass().getClassLoader());
        activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("wsk.key.p12.utils.ActivityLifecycleService", PinManager.class, getClass().getClassLoader());
        databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("wsk.key.p12.utils.DatabaseUtils", PinManager.class, getClass().getClassLoader());
        preferenceService = (Binding<PreferencesService>) linker.requestBinding("wsk.key.p12.utils.PreferencesService", PinManager.class, getClass().getClassLoader());
        collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("wsk.key.p12.analytics.CollectionEvents", PinManager.class, getClass().getClassLoader());
        exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("wsk.key.p12.utils.ExceptionUtils", PinManager.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     *
     * Adds the dependencies of this {@code Binding<PinManager>} to the given {@link Set}s.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the get-bindings set is filled, because PinManager takes all of its dependencies
        // through the constructor; no members-injection bindings are added.
        getBindings.add(operationFactory);
        getBindings.add(executor);
        getBindings.add(signalFactory);
        getBindings.add(networkUtils);
        getBindings.add(activityLifecycleService);
        getBindings.add(databaseUtils);
        getBindings.add(preferenceService);
        getBindings.add(collectionEvents);
        getBindings.add(exceptionUtils);
    }

    /** {@inheritDoc} */
    @Override
    public PinManager get() {
        // The arguments must follow the constructor's parameter order. Each call builds a new
        // PinManager and does not cache it here, so any singleton reuse happens outside this
        // method.
        PinManager result = new PinManager(operationFactory.get(), executor.get(), signalFactory.get(), networkUtils.get(), activityLifecycleService.get(), databaseUtils.get(), preferenceService.get(), collectionEvents.get(), exceptionUtils.get());
        return result;
    }

}
