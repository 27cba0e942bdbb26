/*
 * Injects four dependencies into PinCollectionDialogFragment for the Dagger object graph. attach
 * looks up a binding for each dependency by its type-name key. getDependencies reports those
 * bindings as members-injection dependencies. injectMembers copies each binding's instance into
 * the fragment's package-visible fields. attach must run before get or injectMembers, because
 * until then the four binding fields are null.
 */
package wsk.key.p12.collectionview.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Dagger binding for {@link PinCollectionDialogFragment}.
 * <p>
 * It
 * <ul>
 *     <li>requests a binding from the linker for each @Inject annotated member of the fragment</li>
 *     <li>injects the bound instances into a fragment when members injection is requested</li>
 * </ul>
 */
public final class PinCollectionDialogFragment$$InjectAdapter extends Binding<PinCollectionDialogFragment> implements MembersInjector<PinCollectionDialogFragment>, Provider<PinCollectionDialogFragment>
{
    private Binding<PinManager> _pinManager;
    private Binding<BackgroundExecutor> _executor;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<DatabaseUtils> _databaseUtils;

    public PinCollectionDialogFragment$$InjectAdapter() {
        // The first string is the key used to provide the fragment and the second is the key used
        // to inject its members. false marks the binding as not a singleton, so each get call
        // builds a new fragment.
        super("wsk.key.p12.collectionview.pinning.PinCollectionDialogFragment", "members/wsk.key.p12.collectionview.pinning.PinCollectionDialogFragment", false,
                PinCollectionDialogFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each binding is keyed by the dependency's fully qualified type name, names the fragment
        // class as the requester and is loaded through this adapter's class loader.
        _pinManager = (Binding<PinManager>) linker.requestBinding("wsk.key.p12.collectionview.pinning.PinManager", PinCollectionDialogFragment.class, getClass()
                .getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", PinCollectionDialogFragment.class,
                getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("wsk.key.p12.analytics.CollectionEvents", PinCollectionDialogFragment.class,
                getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("wsk.key.p12.utils.DatabaseUtils", PinCollectionDialogFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into injectMembersBindings rather than getBindings because they fill fields
        // after construction and are not constructor arguments.
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_databaseUtils);
    }

    @Override
    public PinCollectionDialogFragment get() {
        PinCollectionDialogFragment result = new PinCollectionDialogFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PinCollectionDialogFragment object) {
        // Direct field assignment only works because the fragment's fields are package-private and
        // this adapter is in the same package.
        object._pinManager = _pinManager.get();
        object._executor = _executor.get();
        object._collectionEvents = _collectionEvents.get();
        object._databaseUtils = _databaseUtils.get();
    }

}
