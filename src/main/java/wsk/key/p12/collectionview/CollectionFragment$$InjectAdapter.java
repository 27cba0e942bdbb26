/*
 * Dagger 1 binding that both builds and field-injects CollectionFragment. attach resolves the four
 * dependency bindings from the linker by their type keys. getDependencies reports all of them as
 * members-injection dependencies, and get creates the fragment with its no-argument constructor
 * and passes it to injectMembers, which assigns the four @Inject fields. attach has to run before
 * get or injectMembers, because until then every binding field is null.
 */
package wsk.key.p12.collectionview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.AnalyticsTracker;
import wsk.key.p12.collectionview.controller.CollectionViewUtils;
import wsk.key.p12.collectionview.controller.ViewControllerFactory;
import wsk.key.p12.signal.SignalFactory;

/**
 * Performs member injection for {@link CollectionFragment}.
 */
public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment>
    implements MembersInjector<CollectionFragment>, Provider<CollectionFragment> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<SignalFactory> _signalFactory;

  public CollectionFragment$$InjectAdapter() {
    // Passes the provide key, the members key, false for the singleton flag so each get builds a
    // fresh fragment, and the class that requires the binding.
    super("wsk.key.p12.collectionview.CollectionFragment", "members/wsk.key.p12.collectionview.CollectionFragment", false, CollectionFragment.class);
  }

  @Override public void attach(Linker linker) {
    // Each request names CollectionFragment as the requester and uses this adapter's class loader
    // to find the binding for the key.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("wsk.key.p12.collectionview.controller.ViewControllerFactory", CollectionFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("wsk.key.p12.analytics.AnalyticsTracker", CollectionFragment.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("wsk.key.p12.collectionview.controller.CollectionViewUtils", CollectionFragment.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", CollectionFragment.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are members dependencies and none are get dependencies, because the fragment
    // receives them through fields rather than constructor arguments.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_signalFactory);
  }

  @Override public CollectionFragment get() {
    CollectionFragment result = new CollectionFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(CollectionFragment object) {
    // Writes directly into the package-private fields, which is why the @Inject fields in
    // CollectionFragment cannot be private.
    object._controllerFactory = _controllerFactory.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._signalFactory = _signalFactory.get();
  }
}
