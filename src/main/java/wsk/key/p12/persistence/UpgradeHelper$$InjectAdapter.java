/*
 * Supplies UpgradeHelper instances to the Dagger 1 graph and fills their five injected fields. The
 * linker first calls attach to look up one binding per dependency by its fully qualified type
 * name. getDependencies then reports those bindings as member-injection dependencies. After
 * linking, get builds a helper through its no-argument constructor and passes it to injectMembers,
 * which copies each dependency's value into the matching package-visible field.
 */
package wsk.key.p12.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.SharedPreferencesFactory;
import wsk.key.p12.utils.StorageUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<UpgradeHelper>}.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
    /**
     * Null until attach runs; each holds the binding for one UpgradeHelper dependency.
     */
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<EntitlementService> _entitlementService;
    private Binding<FileUtils> _fileUtils;
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<StorageUtils> _storageUtils;

    public UpgradeHelper$$InjectAdapter() {
        super("wsk.key.p12.persistence.UpgradeHelper", "members/wsk.key.p12.persistence.UpgradeHelper", true, UpgradeHelper.class);
    }

    /**
     * Must run before get or injectMembers, because both dereference the five fields set here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        this._sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("wsk.key.p12.utils.SharedPreferencesFactory", UpgradeHelper.class, getClass().getClassLoader());
        this._entitlementService = (Binding<EntitlementService>) linker.requestBinding("wsk.key.p12.entitlement.EntitlementService", UpgradeHelper.class, getClass().getClassLoader());
        this._fileUtils = (Binding<FileUtils>) linker.requestBinding("wsk.key.p12.utils.FileUtils", UpgradeHelper.class, getClass().getClassLoader());
        this._backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", UpgradeHelper.class, getClass().getClassLoader());
        this._storageUtils = (Binding<StorageUtils>) linker.requestBinding("wsk.key.p12.utils.StorageUtils", UpgradeHelper.class, getClass().getClassLoader());
    }

    /**
     * All five dependencies go into the members set and none into the get set, because
     * UpgradeHelper is built with a no-argument constructor and receives everything through
     * fields.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._sharedPreferencesFactory);
        injectMembersBindings.add(this._entitlementService);
        injectMembersBindings.add(this._fileUtils);
        injectMembersBindings.add(this._backgroundExecutor);
        injectMembersBindings.add(this._storageUtils);
    }

    @Override // javax.inject.Provider
    public UpgradeHelper get() {
        UpgradeHelper result = new UpgradeHelper();
        injectMembers(result);
        return result;
    }

    /**
     * The helper's cleanup Runnables read these fields only when they run, so they can be executed
     * only after this method has filled them.
     */
    @Override // dagger.MembersInjector
    public void injectMembers(UpgradeHelper object) {
        object._sharedPreferencesFactory = this._sharedPreferencesFactory.get();
        object._entitlementService = this._entitlementService.get();
        object._fileUtils = this._fileUtils.get();
        object._backgroundExecutor = this._backgroundExecutor.get();
        object._storageUtils = this._storageUtils.get();
    }
}
