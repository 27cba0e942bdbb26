/*
 * Sets CollectionElement's static PersistenceManager, which getDao needs before it can create its
 * DAO. attach looks the binding up by key, and inject then writes its value into the static field,
 * so attach must come first.
 */
package wsk.key.p12.model.joins;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import wsk.key.p12.persistence.PersistenceManager;

public final class CollectionElement$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("wsk.key.p12.persistence.PersistenceManager", CollectionElement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    wsk.key.p12.model.joins.CollectionElement._persistenceManager = (wsk.key.p12.persistence.PersistenceManager)_persistenceManager.get();
  }

}
