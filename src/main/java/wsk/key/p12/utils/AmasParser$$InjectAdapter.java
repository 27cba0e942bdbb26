/*
 * Supplies AmasParser to Dagger through field injection. attach requests the JsonFactory and
 * EntityFactory bindings, and getDependencies registers both as members-injection dependencies.
 * get constructs the parser and calls injectMembers, which sets the two package-private fields
 * before the object is returned. Without a JsonFactory binding in the graph, linking fails.
 */
package wsk.key.p12.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.model.factory.EntityFactory;

/**
 * A Dagger InjectAdapter class for {@link wsk.key.p12.utils.AmasParser}
 */
public final class AmasParser$$InjectAdapter extends Binding<AmasParser> implements MembersInjector<AmasParser>, Provider<AmasParser> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<JsonFactory> _jsonFactory;

  public AmasParser$$InjectAdapter() {
    super("wsk.key.p12.utils.AmasParser", "members/wsk.key.p12.utils.AmasParser", true, AmasParser.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The order of these two lookups does not matter, because each one fills only its own field.
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", AmasParser.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", AmasParser.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
    injectMembersBindings.add(_entityFactory);
  }
  @Override
  public AmasParser get() {
    AmasParser result = new AmasParser();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(AmasParser object) {
    object._jsonFactory = _jsonFactory.get();
    object._entityFactory = _entityFactory.get();
  }
}
