/*
 * Dagger binding for DirectEntitlementParser, which declares no injected fields of its own, so
 * building one only runs the member injection of its BaseXmlParser superclass.
 */
package wsk.key.p12.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.utils.BaseXmlParser;

/**
 * A {@code Binding<DirectEntitlementParser>} implementation which satisfies JIT
 * bindings to {@link DirectEntitlementParser}
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    super("wsk.key.p12.entitlement.DirectEntitlementParser", "members/wsk.key.p12.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  @Override
  public void attach(Linker linker) {
    // The members/ key asks for BaseXmlParser's members injector rather than a provider, because
    // only its fields are filled in on an object that already exists.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding(
        "members/wsk.key.p12.utils.BaseXmlParser", DirectEntitlementParser.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members dependency so the linker resolves the supertype binding before this one
    // is used.
    injectMembersBindings.add(supertype);
  }

  @Override
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementParser object) {
    // Delegates wholly to the superclass injector; if attach has not run, supertype is null and
    // this throws.
    supertype.injectMembers(object);
  }
}
