/*
 * Dagger binding that builds FilteredCollectionData through its package-private no-argument
 * constructor and fills its SignalFactory and BackgroundExecutor fields. attach has to run first,
 * because it resolves the two bindings that get and injectMembers read. getDependencies reports
 * both bindings only as member-injection dependencies.
 */
package wsk.key.p12.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Binding that creates FilteredCollectionData instances and injects their members.
 * 
 * @see dagger.internal.Linker
 * @see dagger.ObjectGraph
 */
public final class FilteredCollectionData$$InjectAdapter extends Binding<FilteredCollectionData> implements
    Provider<FilteredCollectionData>,
    MembersInjector<FilteredCollectionData> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;

    public FilteredCollectionData$$InjectAdapter() {
      // The false argument marks the binding as non-singleton, so each get call builds a new
      // instance.
      super("wsk.key.p12.model.FilteredCollectionData", "members/wsk.key.p12.model.FilteredCollectionData", false, FilteredCollectionData.class);
    }    

	@Override
    public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>)linker.requestBinding(
            "wsk.key.p12.signal.SignalFactory", FilteredCollectionData.class, getClass().getClassLoader());
      _executor = (Binding<BackgroundExecutor>)linker.requestBinding(
              "wsk.key.p12.utils.concurrent.BackgroundExecutor", FilteredCollectionData.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(_signalFactory);
      injectMembersBindings.add(_executor);
    }

  	@Override public FilteredCollectionData get() {
  		// The no-argument constructor marks the object as already persisted, so an injected
  		// instance writes nothing until one of its setters or lazy getters marks it changed.
  		FilteredCollectionData result = new FilteredCollectionData();
  		injectMembers(result);
  		return result;
    }

  	@Override public void injectMembers(FilteredCollectionData object) {
  		object._signalFactory = _signalFactory.get();
		object._executor = _executor.get();
  	}
}
