/*
 * Dagger members injector for RefreshEntitlementsOperation, which has no injectable constructor.
 * The operation is built elsewhere; this binding fills its EntitlementService and LoggingService
 * fields, then delegates to the members binding of Operation for the superclass's own injections.
 */
package wsk.key.p12.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.logging.LoggingService;

/**
 * A binding for members of {@link RefreshEntitlementsOperation}. Note that this
 * implements {@link MembersInjector} directly because the type has
 * no {@code @Inject}-annotated constructor, or {@code @Inject}-annotated
 * or {@code @Provides}-annotated methods.
 */
public final class RefreshEntitlementsOperation$$InjectAdapter
        extends Binding<RefreshEntitlementsOperation>
        implements MembersInjector<RefreshEntitlementsOperation> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<LoggingService> _loggingService;
    private Binding<Operation> supertype;

    public RefreshEntitlementsOperation$$InjectAdapter() {
        // A null provide key and a false singleton flag: this binding never creates instances, it
        // only injects them.
        super(null, "members/wsk.key.p12.operation.RefreshEntitlementsOperation", false, RefreshEntitlementsOperation.class);
    }


    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding("wsk.key.p12.entitlement.EntitlementService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>)linker.requestBinding("wsk.key.p12.logging.LoggingService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
        // Keyed with the members/ prefix, so it resolves to Operation's members injector rather
        // than to a provider of Operation.
        supertype = (Binding<Operation>)linker.requestBinding("members/wsk.key.p12.operation.Operation", RefreshEntitlementsOperation.class, getClass().getClassLoader(), false, true);
    }


    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Declared as members dependencies, so the linker resolves them before injectMembers uses
        // them.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(supertype);
    }


    @Override
    public void injectMembers(RefreshEntitlementsOperation object) {
        // Subclass fields are set first, then the superclass binding injects Operation's own
        // fields into the same object.
        object._entitlementService = _entitlementService.get();
        object._loggingService = _loggingService.get();
        supertype.injectMembers(object);
    }

}
