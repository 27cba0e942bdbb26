/*
 * Fills PreflightModel's static SignalFactory field: attach requests the binding from the Linker,
 * and inject, which has to run after attach, stores that binding's value in the static field.
 */
package wsk.key.p12.preflightview;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import wsk.key.p12.signal.SignalFactory;

public final class PreflightModel$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", PreflightModel.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    PreflightModel._signalFactory = _signalFactory.get();
  }
}
