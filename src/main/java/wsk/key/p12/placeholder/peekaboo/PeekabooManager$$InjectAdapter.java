package wsk.key.p12.placeholder.peekaboo;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.utils.PreferencesService;

/**
 * A {@code Binder<PeekabooManager>} implementation which satisfies dependencies of instances of
 * this class, and also provides that dependency for user's not
 * requiring a per-instance {@code Provider<}{@link PeekabooManager}{@code >} 
 */
public final class PeekabooManager$$InjectAdapter
extends Binding<PeekabooManager>
implements Provider<PeekabooManager> {

  /** Injected fields. */
  private Binding<Context> context;
  private Binding<PreferencesService> preferencesService;

  /** Represents {@link PeekabooManager}'s members directly, for injecting fields and methods. */
  public PeekabooManager$$InjectAdapter() {
    // Arguments are the provide key, the members key, a singleton flag (true, matching @Singleton)
    // and the class. The keys must track the fully qualified class name.
    super("wsk.key.p12.placeholder.peekaboo.PeekabooManager", "members/wsk.key.p12.placeholder.peekaboo.PeekabooManager", true, PeekabooManager.class);
  }

  /** Links all {@code @Inject}ed members and unlinked default constructor. */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PeekabooManager.class, getClass().getClassLoader());
    // Bindings are looked up by name, so renaming PreferencesService or its package means updating
    // this string.
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("wsk.key.p12.utils.PreferencesService", PeekabooManager.class, getClass().getClassLoader());
  }

  /** Adds this implementation's instance fields to {@code getBindings}. */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies are listed. injectMembersBindings stays empty because no
    // fields or methods are injected.
    getBindings.add(context);
    getBindings.add(preferencesService);
  }

  @Override public PeekabooManager get() {
    // Argument order must match the PeekabooManager constructor.
    PeekabooManager result = new PeekabooManager(context.get(), preferencesService.get());
    return result;
  }
}
