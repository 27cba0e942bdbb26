/*
 * Fills the static PersistenceManager field that UnversionedReference.getDao() uses to create its
 * DAO. attach must store the binding before inject reads it.
 */
package wsk.key.p12.model.joins;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import wsk.key.p12.persistence.PersistenceManager;

public final class UnversionedReference$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("wsk.key.p12.persistence.PersistenceManager", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Any getDao() call made before this assignment would find a null manager.
    UnversionedReference._persistenceManager = _persistenceManager.get();
  }
}
