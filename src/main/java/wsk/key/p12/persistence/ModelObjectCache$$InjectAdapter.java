/*
 * Dagger binding that creates ModelObjectCache instances and injects them. attach resolves the
 * ObjectGraph binding and the superclass members binding. get calls the no-argument constructor
 * and then injectMembers, which stores the graph so that put can later inject cached Persistent
 * objects. Neither injected value is needed at construction time.
 */
package wsk.key.p12.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertype;

  public ModelObjectCache$$InjectAdapter() {
    // The true flag marks the binding as a singleton.
    super("wsk.key.p12.persistence.ModelObjectCache", "members/wsk.key.p12.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  @Override
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class, getClass().getClassLoader());
    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no arguments, so both bindings are needed only during member
    // injection.
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ModelObjectCache object) {
    // The graph must be set before put handles any Persistent object, because put calls inject on
    // it.
    object.applicationGraph = applicationGraph.get();
    supertype.injectMembers(object);
  }
}
