/*
 * Injects the three dependencies of SplashScreenView through Dagger's linker. attach looks up one
 * binding per field type by its key, getDependencies reports them as member-injection
 * dependencies, and injectMembers copies each binding's instance into the view's package-visible
 * fields. attach must run before injectMembers, because the binding fields stay null until then.
 */
package wsk.key.p12.collectionview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * A binding to inject the members of SplashScreenView
 */
public final class SplashScreenView$$InjectAdapter extends Binding<SplashScreenView> implements MembersInjector<SplashScreenView>
{
    private Binding<ThreadUtils> _threadUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public SplashScreenView$$InjectAdapter()
    {
        // The "members/" key with no provide key and a false singleton flag marks a binding that
        // only fills fields of an existing view and never constructs one.
        super(null, "members/wsk.key.p12.collectionview.view.SplashScreenView", false, SplashScreenView.class);
    }

    @Override
    public void attach(final Linker linker)
    {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", SplashScreenView.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", SplashScreenView.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", SplashScreenView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
    {
        // Only the member-injection set is filled, because the view creates itself and asks for
        // injection in its own constructor.
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_backgroundExecutor);
    }

    @Override
    public void injectMembers(final SplashScreenView object)
    {
        object._threadUtils = _threadUtils.get();
        object._settingsService = _settingsService.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
