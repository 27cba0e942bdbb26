/*
 * Builds and fills Publication objects for the dependency-injection framework. attach asks the
 * linker for the parser binding, the entity-factory binding and the members binding of the Entity
 * supertype. get creates a Publication with its no-argument constructor and passes it to
 * injectMembers. injectMembers sets the two instance fields and then lets the supertype binding
 * fill Entity's own members. attach must run before get or injectMembers, because until then all
 * three binding fields are null.
 */
package wsk.key.p12.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.utils.EntityDeliveryServiceParser;

public final class Publication$$InjectAdapter extends Binding<Publication> implements MembersInjector<Publication>, Provider<Publication> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<Entity> supertype;
  
  public Publication$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get returns a new
    // Publication.
    super("wsk.key.p12.model.Publication", "members/wsk.key.p12.model.Publication", false, wsk.key.p12.model.Publication.class);
  }
  
  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("wsk.key.p12.utils.EntityDeliveryServiceParser", wsk.key.p12.model.Publication.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", wsk.key.p12.model.Publication.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/wsk.key.p12.model.Entity", wsk.key.p12.model.Publication.class, getClass().getClassLoader(), false, true);
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(supertype);
  }
  
  @Override
  public wsk.key.p12.model.Publication get() {
    wsk.key.p12.model.Publication result = new wsk.key.p12.model.Publication();
    injectMembers(result);
    return result;
  }
  
  @Override
  public void injectMembers(wsk.key.p12.model.Publication object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    supertype.injectMembers(object);
  }
  
}
