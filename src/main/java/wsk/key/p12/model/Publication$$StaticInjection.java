/*
 * Fills Publication's static persistence-manager and device-utilities fields from the injector.
 * attach looks up both bindings, and inject then assigns each binding's value to its static field.
 * Publication.getDao and getTopLevelContentDescriptor read these statics, so inject has to run
 * before either is called.
 */
package wsk.key.p12.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.utils.DeviceUtils;

public final class Publication$$StaticInjection extends StaticInjection  {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<PersistenceManager> _persistenceManager;
  
  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("wsk.key.p12.persistence.PersistenceManager", wsk.key.p12.model.Publication.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("wsk.key.p12.utils.DeviceUtils", wsk.key.p12.model.Publication.class, getClass().getClassLoader());
  }
  
  @Override
  public void inject() {
    wsk.key.p12.model.Publication._persistenceManager = _persistenceManager.get();
    wsk.key.p12.model.Publication._deviceUtils = _deviceUtils.get();
  }
  
}
