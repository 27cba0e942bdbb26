package wsk.key.p12.browseview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.analytics.ArticleEvents;
import wsk.key.p12.analytics.BannerEvents;
import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.FontUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * A binding containing two parts: a method to attach dependencies and a list of other bindings that
 * are needed to call {@link MembersInjector#injectMembers(Object)}
 */
public final class CardView$$InjectAdapter extends Binding<CardView>
        implements MembersInjector<CardView> {
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<BannerEvents> _bannerEvents;
  private Binding<FontUtils> _fontUtils;

  /**
   * Creates a members-injection binding for {@link CardView}.
   */
  public CardView$$InjectAdapter() {
    // There is no provider key, only a members key, because CardView is created by inflation and
    // injected through the application graph in its constructor.
    super(null, "members/wsk.key.p12.browseview.view.CardView", false, CardView.class);
  }
  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are the fully qualified type names. They are resolved with this adapter's class loader
    // on behalf of CardView.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", CardView.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("wsk.key.p12.utils.PreferencesService", CardView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", CardView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", CardView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("wsk.key.p12.utils.DeviceUtils", CardView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("wsk.key.p12.analytics.CollectionEvents", CardView.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("wsk.key.p12.analytics.ArticleEvents", CardView.class, getClass().getClassLoader());
    _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("wsk.key.p12.analytics.BannerEvents", CardView.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("wsk.key.p12.utils.FontUtils", CardView.class, getClass().getClassLoader());
  }
  /**
   * Adds the bindings needed for member injection.
   *
   * @param getBindings any requested dependency bindings are added to this set.
   * @param injectMembersBindings any members injector bindings are added to this set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every field binding is reported as a dependency so the linker resolves all of them before
    // injectMembers runs.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_bannerEvents);
    injectMembersBindings.add(_fontUtils);
  }
  /**
   * Injects the members of the given instance.
   *
   * @param object The instance to inject into.
   */
  @Override
  public void injectMembers(CardView object) {
    // Each field gets the instance supplied by its binding. CardView's injected fields must
    // therefore stay accessible from this package.
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._collectionEvents = _collectionEvents.get();
    object._articleEvents = _articleEvents.get();
    object._bannerEvents = _bannerEvents.get();
    object._fontUtils = _fontUtils.get();
  }
}
