/*
 * Fills MasterAccount's static PersistenceManager field from the object graph. attach looks up the
 * binding, then inject stores its instance in the static field that MasterAccount.getDao reads
 * when it first builds its DAO.
 */
package wsk.key.p12.model.preflight;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import wsk.key.p12.persistence.PersistenceManager;

/**
 * A {@code StaticInjection} for {@code MasterAccount}.
 *
 * @see MasterAccount
 */
public final class MasterAccount$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("wsk.key.p12.persistence.PersistenceManager",
        MasterAccount.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    MasterAccount._persistenceManager = _persistenceManager.get();
  }

}
