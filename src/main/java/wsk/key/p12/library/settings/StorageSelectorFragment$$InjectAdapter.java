/*
 * Wires the four injected fields of StorageSelectorFragment into the dependency-injection graph.
 * attach looks up one binding per field type by fully qualified name, and getDependencies reports
 * them as members-injection dependencies. injectMembers assigns each binding's value to its field,
 * and get creates a fragment through the no-argument constructor and applies the same injection.
 */
package wsk.key.p12.library.settings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.StorageUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Generated class from dagger-compiler to inject the members of a StorageSelectorFragment.
 */
public final class StorageSelectorFragment$$InjectAdapter
        extends Binding<StorageSelectorFragment>
        implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
    /**
     * These fields are null until attach runs, so injection before attach throws
     * NullPointerException.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<PreferencesService> _preferencesService;

    public StorageSelectorFragment$$InjectAdapter() {
        // The false flag makes the binding non-singleton, so each get returns a fresh dialog
        // fragment; the members key carries the "members/" prefix.
        super("wsk.key.p12.library.settings.StorageSelectorFragment", "members/wsk.key.p12.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // StorageSelectorFragment is passed as the requiring class, and this adapter's class
        // loader resolves each key.
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class, getClass().getClassLoader());
        _storageUtils = (Binding<StorageUtils>)linker.requestBinding("wsk.key.p12.utils.StorageUtils", StorageSelectorFragment.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("wsk.key.p12.utils.FileUtils", StorageSelectorFragment.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>)linker.requestBinding("wsk.key.p12.utils.PreferencesService", StorageSelectorFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // getBindings stays empty because the fragment receives everything through fields.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_preferencesService);
    }

    @Override
    public StorageSelectorFragment get() {
        StorageSelectorFragment result = new StorageSelectorFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(StorageSelectorFragment object) {
        // Values are fetched from the bindings at injection time, in the order the fields are
        // declared.
        object._executor = _executor.get();
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
        object._preferencesService = _preferencesService.get();
    }
}
