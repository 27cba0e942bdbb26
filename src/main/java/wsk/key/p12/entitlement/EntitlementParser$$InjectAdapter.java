/*
 * Dagger binding that builds EntitlementParser as a singleton. attach looks up the JsonFactory
 * binding through the Linker. get calls the no-argument constructor and then injectMembers, which
 * copies the factory into the parser's field. attach must run before get or injectMembers, because
 * both read the binding it stores.
 */
package wsk.key.p12.entitlement;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link wsk.key.p12.entitlement.EntitlementParser}
 *
 */
public final class EntitlementParser$$InjectAdapter extends Binding<EntitlementParser> implements MembersInjector<EntitlementParser>, Provider<EntitlementParser> {
  private Binding<JsonFactory> _jsonFactory;

  public EntitlementParser$$InjectAdapter() {
    // The arguments are the provide key, the members key, true to mark the binding as singleton,
    // and the class that requires it.
    super("wsk.key.p12.entitlement.EntitlementParser", "members/wsk.key.p12.entitlement.EntitlementParser", true, EntitlementParser.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    this._jsonFactory = (Binding<JsonFactory>)linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", EntitlementParser.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
  }

  @Override
  public EntitlementParser get() {
    EntitlementParser result = new EntitlementParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementParser object) {
    // Each call asks the JsonFactory binding for its value and assigns it straight to the field,
    // replacing any earlier value.
    object._jsonFactory = _jsonFactory.get();
  }
}
