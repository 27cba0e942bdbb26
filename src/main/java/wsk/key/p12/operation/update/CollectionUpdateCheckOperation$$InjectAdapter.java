package wsk.key.p12.operation.update;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.operation.helpers.CollectionDependencyHelper;

/**
 * A manifest of {@code CollectionUpdateCheckOperation}'s injectable members.
 */
public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation> implements MembersInjector<CollectionUpdateCheckOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityUpdateCheckOperation> supertype;

  public CollectionUpdateCheckOperation$$InjectAdapter() {
    // With a null provide key and a "members/" key, this binding only fills fields of instances
    // built elsewhere through the constructor.
    super(null, "members/wsk.key.p12.operation.update.CollectionUpdateCheckOperation", NOT_SINGLETON, CollectionUpdateCheckOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>)linker.requestBinding("wsk.key.p12.operation.helpers.CollectionDependencyHelper", CollectionUpdateCheckOperation.class, getClass().getClassLoader());
    // The base class's fields are injected through this binding. The flags let it link even if the
    // base class has no injectable members of its own.
    supertype = (Binding<EntityUpdateCheckOperation>)linker.requestBinding("members/wsk.key.p12.operation.update.EntityUpdateCheckOperation", CollectionUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection. 
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are only needed for field injection, not for construction.
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the given instance,
   * as well as any inherited {@literal @}{@code Inject} annotated fields.
   */
  @Override
  public void injectMembers(CollectionUpdateCheckOperation object) {
    // Fails with a null binding unless attach ran first. The base class's fields are filled after
    // this one.
    object._helper = _helper.get();
    supertype.injectMembers(object);
  }

}
