/*
 * Fills PreflightPublication's static SignalFactory field from the object graph: attach looks up
 * the binding and inject stores its instance. This must happen before any publication runs init,
 * which calls createSignal on that field.
 */
package wsk.key.p12.model.preflight;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import wsk.key.p12.signal.SignalFactory;

/**
 * A {@code StaticInjection} for {@code PreflightPublication}.
 *
 * @see PreflightPublication
 */
public final class PreflightPublication$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory",
        PreflightPublication.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    PreflightPublication._signalFactory = _signalFactory.get();
  }

}
