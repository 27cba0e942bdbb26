package wsk.key.p12.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code DpsContentElementFetcher}'s injected members.
 */
public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher> implements MembersInjector<DpsContentElementFetcher> {
  /**
   * Resolved by type name in attach, so renaming or moving the type breaks the lookup.
   */
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

  public DpsContentElementFetcher$$InjectAdapter() {
    // A null provide key with false makes this a members-only, non-singleton binding: instances
    // come from new, not from the graph.
    super(null, "members/wsk.key.p12.glide.DpsContentElementFetcher", false, DpsContentElementFetcher.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   */
  @Override
  public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("wsk.key.p12.glide.DpsSafeKeyGenerator", DpsContentElementFetcher.class, getClass().getClassLoader());
  }

  /**
   * Used internally get dependencies of this injector. Add them to the 
   * mustHaveInjections set if field / method injection is required
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_safeKeyGenerator);
  }

  /**
   * Injects any member fields annotated with {@code @Inject}
   */
  @Override
  public void injectMembers(DpsContentElementFetcher object) {
    // Writes the package-private field directly, so this class must stay in the fetcher's package.
    object._safeKeyGenerator = _safeKeyGenerator.get();
  }

}
