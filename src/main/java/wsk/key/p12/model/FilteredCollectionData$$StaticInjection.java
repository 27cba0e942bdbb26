/*
 * Resolves the PersistenceManager binding in attach and stores it in FilteredCollectionData's
 * static field in inject. FilteredCollectionData.getDao needs that field before it first creates
 * its DAO.
 */
package wsk.key.p12.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import wsk.key.p12.persistence.PersistenceManager;

/**
 * Injects the static members of FilteredCollectionData.
 * 
 * @see dagger.internal.Linker
 * @see dagger.ObjectGraph
 */
public final class FilteredCollectionData$$StaticInjection extends StaticInjection {
	private Binding<PersistenceManager> _persistenceManager;


  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "wsk.key.p12.persistence.PersistenceManager", FilteredCollectionData.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    FilteredCollectionData._persistenceManager = _persistenceManager.get();
  }
}
