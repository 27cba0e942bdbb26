package wsk.key.p12.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code DpsGestureDetector}'s constructor.
 */
public final class DpsGestureDetector$$InjectAdapter extends Binding<DpsGestureDetector> implements Provider<DpsGestureDetector> {
  private Binding<Context> context;
  private Binding<DpsGestureListener> listener;

  public DpsGestureDetector$$InjectAdapter() {
    // The true makes this a singleton, matching @Singleton, so the graph supplies one detector.
    super("wsk.key.p12.collectionview.gesture.DpsGestureDetector", "members/wsk.key.p12.collectionview.gesture.DpsGestureDetector", true, DpsGestureDetector.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", DpsGestureDetector.class, getClass().getClassLoader());
    listener = (Binding<DpsGestureListener>) linker.requestBinding("wsk.key.p12.collectionview.gesture.DpsGestureListener", DpsGestureDetector.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's direct dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are constructor arguments, so they go into getBindings.
    getBindings.add(context);
    getBindings.add(listener);
  }

  /**
   * Returns the binding's value.
   * The value should be fully constructed and ready for use.
   */
  @Override
  public DpsGestureDetector get() {
    // The constructor throws IllegalArgumentException if the listener binding yields null.
    DpsGestureDetector result = new DpsGestureDetector(context.get(), listener.get());
    return result;
  }

}
