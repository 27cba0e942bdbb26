package wsk.key.p12.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import wsk.key.p12.persistence.PersistenceManager;

/**
 * A binding for the static (@Inject) fields of class {@link Collection}. 
 * This binding injects static fields immediately after the Class is loaded.
 */
public final class Collection$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("wsk.key.p12.persistence.PersistenceManager", Collection.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Must run before the first Collection.getDao call, which dereferences this field.
    Collection._persistenceManager = _persistenceManager.get();
  }
}
