/*
 * Dagger members-injection binding for RefreshProductIdsOperation. attach requests
 * SettingsService, HttpUtils and LoggingService plus the parent Operation's members binding, and
 * getDependencies lists all four. injectMembers assigns each field from its binding's get() and
 * then lets the parent binding inject the inherited fields. The bindings are null until the linker
 * has called attach, so injection depends on linking first.
 */
package wsk.key.p12.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.utils.HttpUtils;

/**
 * A {@code Binding} that injects the members of {@link RefreshProductIdsOperation}.
 */
public final class RefreshProductIdsOperation$$InjectAdapter extends Binding<RefreshProductIdsOperation>
        implements MembersInjector<RefreshProductIdsOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> superBinding;

  /**
   * The key has the members/ prefix, so this binding only injects the fields of an object that
   * already exists.
   */
  public RefreshProductIdsOperation$$InjectAdapter() {
    super(null, "members/wsk.key.p12.operation.article.RefreshProductIdsOperation", false, RefreshProductIdsOperation.class);
  }
  
  @Override public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>)linker.requestBinding("wsk.key.p12.configuration.SettingsService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("wsk.key.p12.utils.HttpUtils", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>)linker.requestBinding("wsk.key.p12.logging.LoggingService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    superBinding = (Binding<Operation>)linker.requestBinding("members/wsk.key.p12.operation.Operation", RefreshProductIdsOperation.class, getClass().getClassLoader(), false, true);
  }
  
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(superBinding);
  }
  
  /**
   * Each field receives whatever instance its linked binding returns from get(). This adapter
   * keeps no instances of its own.
   */
  @Override public void injectMembers(RefreshProductIdsOperation object) {
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._loggingService = _loggingService.get();
    superBinding.injectMembers(object);
  }
}
