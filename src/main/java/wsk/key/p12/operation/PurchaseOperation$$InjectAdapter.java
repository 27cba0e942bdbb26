/*
 * Dagger members injector for PurchaseOperation: it cannot construct the class and only fills the
 * @Inject fields of an instance built elsewhere. attach resolves the purchasing and entitlement
 * service bindings plus the members binding of Operation. injectMembers assigns both fields before
 * handing the object to the superclass binding.
 */
package wsk.key.p12.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.purchasing.PurchasingService;

/**
 * A binding for members of {@link PurchaseOperation}. Note that this
 * implements {@link MembersInjector} directly because the type has
 * no {@code @Inject}-annotated constructor, or {@code @Inject}-annotated
 * or {@code @Provides}-annotated methods.
 */
public final class PurchaseOperation$$InjectAdapter
        extends Binding<PurchaseOperation>
        implements MembersInjector<PurchaseOperation> {
    private Binding<PurchasingService> _purchasingService;
    private Binding<EntitlementService> _entitlementService;
    private Binding<Operation> supertype;

    public PurchaseOperation$$InjectAdapter() {
        // A null provide key and a false singleton flag, since this binding only injects members.
        super(null, "members/wsk.key.p12.operation.PurchaseOperation", false, PurchaseOperation.class);
    }


    @Override
    public void attach(Linker linker) {
        _purchasingService = (Binding<PurchasingService>)linker.requestBinding("wsk.key.p12.purchasing.PurchasingService", PurchaseOperation.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding("wsk.key.p12.entitlement.EntitlementService", PurchaseOperation.class, getClass().getClassLoader());
        supertype = (Binding<Operation>)linker.requestBinding("members/wsk.key.p12.operation.Operation", PurchaseOperation.class, getClass().getClassLoader(), false, true);
    }


    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go to injectMembersBindings because none is needed to construct the object.
        injectMembersBindings.add(_purchasingService);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }


    @Override
    public void injectMembers(PurchaseOperation object) {
        // Direct assignment works because the fields are package-private and this class shares
        // their package.
        object._purchasingService = _purchasingService.get();
        object._entitlementService = _entitlementService.get();
        supertype.injectMembers(object);
    }

}
