package wsk.key.p12.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * This code is generated automatically. Do not modify!
 */
public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils> implements MembersInjector<ArticleViewUtils>, Provider<ArticleViewUtils> {
  private Binding<BackgroundExecutor> _executor;

  public ArticleViewUtils$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, the singleton flag matching
    // @Singleton on ArticleViewUtils, and the class that requires the binding.
    super("wsk.key.p12.collectionview.controller.ArticleViewUtils", "members/wsk.key.p12.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The executor binding is looked up by its fully qualified class name, so this key must change
    // if that class is renamed or moved.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", ArticleViewUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally to collect dependencies for the given graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members dependency because _executor is field-injected, not passed to the
    // constructor.
    injectMembersBindings.add(_executor);
  }

  @Override
  public ArticleViewUtils get() {
    // The object is constructed first and injected afterwards, so _executor is only set once get
    // returns.
    ArticleViewUtils result = new ArticleViewUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleViewUtils object) {
    object._executor = _executor.get();
  }

}
