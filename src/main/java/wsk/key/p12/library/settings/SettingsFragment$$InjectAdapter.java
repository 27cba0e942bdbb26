/*
 * Wires the six injected service fields of SettingsFragment into the dependency-injection graph.
 * The linker first calls attach, which looks up one binding per field type by its fully qualified
 * name. getDependencies then reports those bindings so the graph can link them. injectMembers
 * copies each binding's value into the matching field, and get builds a new fragment with its
 * no-argument constructor and runs the same field injection on it.
 */
package wsk.key.p12.library.settings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.AnalyticsTracker;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.utils.BackdoorUtils;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.StorageUtils;

/**
 * Generated class from dagger-compiler to inject the members of a SettingsFragment.
 */
public final class SettingsFragment$$InjectAdapter
        extends Binding<SettingsFragment>
        implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
    /**
     * Each of these fields is set only in attach and stays null until then, so calling
     * injectMembers or get before attach throws NullPointerException.
     */
    private Binding<SettingsService> _settingsService;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackdoorUtils> _backdoorUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<DeviceUtils> _deviceUtils;

    public SettingsFragment$$InjectAdapter() {
        // Registers under the provider key (the class name) and the members key (the same name
        // prefixed with "members/"); the false flag makes the binding non-singleton, so each get
        // returns a new fragment.
        super("wsk.key.p12.library.settings.SettingsFragment", "members/wsk.key.p12.library.settings.SettingsFragment", false, SettingsFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each request passes SettingsFragment as the class that needs the dependency and uses
        // this adapter's class loader to resolve the key.
        _settingsService = (Binding<SettingsService>)linker.requestBinding("wsk.key.p12.configuration.SettingsService", SettingsFragment.class, getClass().getClassLoader());
        _storageUtils = (Binding<StorageUtils>)linker.requestBinding("wsk.key.p12.utils.StorageUtils", SettingsFragment.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("wsk.key.p12.utils.FileUtils", SettingsFragment.class, getClass().getClassLoader());
        _backdoorUtils = (Binding<BackdoorUtils>)linker.requestBinding("wsk.key.p12.utils.BackdoorUtils", SettingsFragment.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding("wsk.key.p12.analytics.AnalyticsTracker", SettingsFragment.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("wsk.key.p12.utils.DeviceUtils", SettingsFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six go into the members-injection set and none into getBindings, because the
        // fragment receives them through fields rather than constructor arguments.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_backdoorUtils);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_deviceUtils);
    }

    @Override
    public SettingsFragment get() {
        SettingsFragment result = new SettingsFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SettingsFragment object) {
        // Each binding's get is called at injection time, so the fragment holds whatever instance
        // the graph supplies for that type at that moment.
        object._settingsService = _settingsService.get();
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
        object._backdoorUtils = _backdoorUtils.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._deviceUtils = _deviceUtils.get();
    }
}
