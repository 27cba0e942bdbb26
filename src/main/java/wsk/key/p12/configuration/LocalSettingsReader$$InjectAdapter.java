package wsk.key.p12.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<LocalSettingsReader>} implementation which satisfies
 * JIT-style injecting.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {

  private Binding<Context> context;

  /**
   * Creates a new binding to the constructor.
   */
  public LocalSettingsReader$$InjectAdapter() {
    super("wsk.key.p12.configuration.LocalSettingsReader", "members/wsk.key.p12.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  /**
   * Attach the Dagger internals to this binding.
   */
  @Override
  public void attach(Linker linker) {
    // Requests the Context binding by its class-name key.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class, getClass().getClassLoader());
  }

  /**
   * Register this binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a get binding because it is a constructor argument, not an injected field.
    getBindings.add(context);
  }

  /**
   * Return a newly allocated LocalSettingsReader.
   */
  @Override
  public LocalSettingsReader get() {
    // There is no injectMembers step, because LocalSettingsReader has no injected fields and the
    // constructor completes it.
    LocalSettingsReader result = new LocalSettingsReader(context.get());
    return result;
  }

}
