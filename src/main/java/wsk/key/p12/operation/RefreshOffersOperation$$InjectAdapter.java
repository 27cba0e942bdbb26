/*
 * Dagger members injector for RefreshOffersOperation. attach looks up the entitlement service
 * binding and the members binding of the Operation superclass, and getDependencies reports both as
 * member-injection dependencies. injectMembers sets the entitlement field first and then hands the
 * object to the superclass binding for inherited fields. attach must run before injectMembers,
 * because both binding fields stay null until it does.
 */
package wsk.key.p12.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.entitlement.EntitlementService;

/**
 * A binding for {@code wsk.key.p12.operation.RefreshOffersOperation}.
 */
public final class RefreshOffersOperation$$InjectAdapter extends Binding<RefreshOffersOperation> implements MembersInjector<RefreshOffersOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RefreshOffersOperation$$InjectAdapter() {
    // A null provide key gives a members-only binding, so this adapter never creates instances; it
    // only fills fields on operations built elsewhere.
    super(null, "members/wsk.key.p12.operation.RefreshOffersOperation", false, RefreshOffersOperation.class);
  }

  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("wsk.key.p12.entitlement.EntitlementService", RefreshOffersOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/wsk.key.p12.operation.Operation", RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(RefreshOffersOperation object) {
    object._entitlementService = _entitlementService.get();
    // The superclass binding was requested with its members key, so it injects the fields that
    // Operation declares.
    supertype.injectMembers(object);
  }

}
