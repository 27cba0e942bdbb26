package wsk.key.p12.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<ScrollerFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Implementing a Provider for objects that are bound with Dagger
 * </ul>
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory>
  implements Provider<ScrollerFactory> {

  public ScrollerFactory$$InjectAdapter() {
    // Both keys must match the fully qualified class name; the "members/" key serves field
    // injection, and true makes the binding a singleton.
    super("wsk.key.p12.utils.factories.ScrollerFactory", "members/wsk.key.p12.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    ScrollerFactory result = new ScrollerFactory();
    return result;
  }

}
