/*
 * Dagger members injector for JavascriptEventToViewerGesture. attach requests the
 * DpsGestureDetector binding by type name, getDependencies reports it, and injectMembers copies
 * its instance into the object's field.
 */
package wsk.key.p12.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.collectionview.gesture.DpsGestureDetector;

/**
 * A {@code dagger.MembersInjector} implementation for {@link JavascriptEventToViewerGesture}.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<DpsGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // A null provide key means this adapter only injects members. Instances come from the class's
    // own constructor, which passes itself to the graph.
    super(null, "members/wsk.key.p12.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  /** {@inheritDoc} */
  @Override public void attach(Linker linker) {
    _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("wsk.key.p12.collectionview.gesture.DpsGestureDetector", JavascriptEventToViewerGesture.class, getClass().getClassLoader());
  }

  /** {@inheritDoc} */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  /** {@inheritDoc} */
  @Override public void injectMembers(JavascriptEventToViewerGesture object) {
    object._centralGestureDetector = _centralGestureDetector.get();
  }
}
