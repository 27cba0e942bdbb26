package wsk.key.p12.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<StreamFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Implementing a Provider for objects that are bound with Dagger
 * </ul>
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory>
  implements Provider<StreamFactory> {

  public StreamFactory$$InjectAdapter() {
    super("wsk.key.p12.utils.factories.StreamFactory", "members/wsk.key.p12.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    // StreamFactory has no injected fields, so providing it only calls the no-argument
    // constructor.
    StreamFactory result = new StreamFactory();
    return result;
  }

}
