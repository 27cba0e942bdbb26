/*
 * Dagger members-injection binding for InvalidateLifecycleButton. attach resolves the
 * MemoryManager binding through the Linker, and getDependencies reports it so the graph can link
 * it. injectMembers writes the provided instance into the package-private _memoryManager field.
 * attach must run before injectMembers, because the stored binding is null until then.
 */
package wsk.key.p12.collectionview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.content.MemoryManager;

public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton> implements MembersInjector<InvalidateLifecycleButton> {
  private Binding<MemoryManager> _memoryManager;

  public InvalidateLifecycleButton$$InjectAdapter() {
    // The null provides-key and the "members/" key mean this binding only fills fields and never
    // constructs the view; false marks it as not a singleton.
    super(null, "members/wsk.key.p12.collectionview.view.InvalidateLifecycleButton", false, InvalidateLifecycleButton.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("wsk.key.p12.content.MemoryManager", InvalidateLifecycleButton.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public void injectMembers(InvalidateLifecycleButton object) {
    object._memoryManager = _memoryManager.get();
  }
}
