/*
 * Lets Dagger build and fill an AnalyticsTracker. attach looks up a binding for each of the five
 * injected services, and getDependencies reports them so the graph can link them. get creates the
 * tracker and then assigns every injected field through injectMembers. attach must run before get
 * or injectMembers, because the five binding fields stay null until it does. The tracker reads its
 * network and device helpers on every send, so an instance returned by get is ready to track.
 */
package wsk.key.p12.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.utils.AlertUtils;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.PreferencesService;

/**
 * A {@code Binding} for {@link AnalyticsTracker}.
 *
 * NOTE: THIS IS AUTO-GENERATED CODE. DO NOT MODIFY. For changes to take
 * effect, you must first clean your project and then re-build.
 */
public final class AnalyticsTracker$$InjectAdapter extends Binding<AnalyticsTracker> implements MembersInjector<AnalyticsTracker>, Provider<AnalyticsTracker> {
  private Binding<AlertUtils> _alertUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DeviceUtils> _deviceUtils;

  public AnalyticsTracker$$InjectAdapter() {
    // The final true marks this as a singleton binding, matching @Singleton on AnalyticsTracker,
    // so the graph keeps one shared tracker.
    super("wsk.key.p12.analytics.AnalyticsTracker", "members/wsk.key.p12.analytics.AnalyticsTracker", true, AnalyticsTracker.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("wsk.key.p12.utils.AlertUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("wsk.key.p12.utils.PreferencesService", AnalyticsTracker.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", AnalyticsTracker.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("wsk.key.p12.utils.NetworkUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("wsk.key.p12.utils.DeviceUtils", AnalyticsTracker.class, getClass().getClassLoader());
  }

  /**
   * Every dependency goes into injectMembersBindings and none into getBindings, because the
   * constructor takes no arguments and all five services arrive as fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public AnalyticsTracker get() {
    AnalyticsTracker result = new AnalyticsTracker();
    injectMembers(result);
    return result;
  }

  /**
   * The fields are package-private and assigned directly, which works only because this class sits
   * in the tracker's package.
   */
  @Override
  public void injectMembers(AnalyticsTracker object) {
    object._alertUtils = _alertUtils.get();
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
