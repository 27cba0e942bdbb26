/*
 * Injects an ArticleViewController's @Inject fields through the Dagger runtime. The Linker first
 * calls attach, which looks up one binding for each injected field by its fully qualified type
 * name, plus a members binding for AbstractEntityViewController. getDependencies then reports
 * those bindings so the graph can check and link them. Later, injectMembers copies each binding's
 * instance into the matching controller field and then hands the object to the supertype binding,
 * which fills the parent's fields. The binding fields are only set in attach, so the other methods
 * depend on it having run first.
 */
package wsk.key.p12.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.content.MemoryManager;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.placeholder.peekaboo.PeekabooManager;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.PreferencesService;

/**
 * A binding for {@code ArticleViewController}'s members
 * injection.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController>
    implements MembersInjector<ArticleViewController> {
  /**
   * Each field holds the binding that attach finds for the controller field of the same name. All
   * of them stay null until attach runs.
   */
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<PreferencesService> _preferencesService;
  private Binding<PurgeManager> _purgeManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  /**
   * Members-injection binding for the parent class, used to fill the fields that
   * AbstractEntityViewController declares.
   */
  private Binding<AbstractEntityViewController> supertype;

  public ArticleViewController$$InjectAdapter() {
    // The provider key is null because this binding only injects members. The "members/" prefix
    // marks the key as a members-injection key, and NOT_SINGLETON means no instance is cached.
    super(null, "members/wsk.key.p12.collectionview.controller.ArticleViewController", NOT_SINGLETON, ArticleViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request names the needed type as a string key, names ArticleViewController.class as the
    // class that needs it, and passes this class loader so the linker can find the binding class.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("wsk.key.p12.collectionview.controller.ViewControllerFactory", ArticleViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("wsk.key.p12.content.MemoryManager", ArticleViewController.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("wsk.key.p12.utils.PreferencesService", ArticleViewController.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("wsk.key.p12.operation.purge.PurgeManager", ArticleViewController.class, getClass().getClassLoader());
    _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("wsk.key.p12.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("wsk.key.p12.operation.OperationFactory", ArticleViewController.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("wsk.key.p12.utils.NetworkUtils", ArticleViewController.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("wsk.key.p12.entitlement.EntitlementService", ArticleViewController.class, getClass().getClassLoader());
    // The two extra flags are Dagger 1's mustHaveInjections (false) and library (true). They let
    // the parent class be accepted even if it has no @Inject members of its own.
    supertype = (Binding<AbstractEntityViewController>) linker.requestBinding("members/wsk.key.p12.collectionview.controller.AbstractEntityViewController", ArticleViewController.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the bindings needed for members injection to the given set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All bindings go into injectMembersBindings and none into getBindings, because this adapter
    // never constructs an instance. The supertype binding is listed so the parent's needs are
    // checked as well.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields
   * of the given instance.
   */
  @Override
  public void injectMembers(ArticleViewController object) {
    // Each get() asks its binding for an instance. Whether that instance is shared or new is
    // decided by the binding, not by this adapter.
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._preferencesService = _preferencesService.get();
    object._purgeManager = _purgeManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._operationFactory = _operationFactory.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    // The parent's fields are filled after this class's own fields.
    supertype.injectMembers(object);
  }

}
