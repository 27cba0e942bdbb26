/*
 * Dagger provider for VersionedEntityMimeTypes that creates it with the no-argument constructor
 * and injects no members.
 */
package wsk.key.p12.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code wsk.key.p12.operation.VersionedEntityMimeTypes}.
 */
public final class VersionedEntityMimeTypes$$InjectAdapter extends Binding<VersionedEntityMimeTypes> implements Provider<VersionedEntityMimeTypes> {
  public VersionedEntityMimeTypes$$InjectAdapter() {
    // true marks the binding as a singleton, matching the @Singleton annotation on the class.
    super("wsk.key.p12.operation.VersionedEntityMimeTypes", "members/wsk.key.p12.operation.VersionedEntityMimeTypes", true, VersionedEntityMimeTypes.class);
  }

  @Override public VersionedEntityMimeTypes get() {
    VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
    return result;
  }

}
