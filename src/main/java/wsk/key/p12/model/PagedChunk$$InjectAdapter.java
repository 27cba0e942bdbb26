package wsk.key.p12.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<PagedChunk>} implementation which satisfies JIT binding lookups in
 * the Dagger graph.
 */
public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk>
    implements MembersInjector<PagedChunk>, Provider<PagedChunk> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;

  public PagedChunk$$InjectAdapter() {
    // Provides key, members key, and false for not singleton, so each get() returns a new chunk.
    super("wsk.key.p12.model.PagedChunk", "members/wsk.key.p12.model.PagedChunk", false, PagedChunk.class);
  }
        
  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by the Dagger graph after all JIT bindings have been
   * created. We use this callback to extract references to our dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", PagedChunk.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", PagedChunk.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("wsk.key.p12.utils.DatabaseUtils", PagedChunk.class, getClass().getClassLoader());
  }

  /**
   * Only members bindings are listed, because the no-arg constructor takes no parameters.
   */
  @Override public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> membersBindings) {
    membersBindings.add(_entityFactory);
    membersBindings.add(_executor);
    membersBindings.add(_databaseUtils);
  }

  /** Returns a {@link PagedChunk} fully constructed and injected. */
  @Override public PagedChunk get() {
    // Uses the ORMLite constructor, so the result starts marked as persisted.
    PagedChunk result = new PagedChunk();
    injectMembers(result);
    return result;
  }

  /** Injects any {@code @Inject} annotated fields in the given instance. */
  @Override public void injectMembers(PagedChunk instance) {
    instance._entityFactory = _entityFactory.get();
    instance._executor = _executor.get();
    instance._databaseUtils = _databaseUtils.get();
  }
}
