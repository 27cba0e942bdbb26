/*
 * Lets a Dagger object graph create and fill a Collection. attach resolves a binding for each of
 * the six injected instance fields, plus the members binding of ContentElement. getDependencies
 * reports those seven bindings to the graph, and get builds an instance with the no-argument
 * constructor and hands it to injectMembers. attach has to run before get or injectMembers, since
 * both read the bindings it stores.
 */
package wsk.key.p12.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.EntityDeliveryServiceParser;
import wsk.key.p12.utils.FileUtils;

/**
 * A binding for {@link Collection}'s injected members.
 */
public final class Collection$$InjectAdapter extends Binding<Collection>
    implements MembersInjector<Collection>, Provider<Collection> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<EntityFactory> _entityFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ContentElement> supertype;

  public Collection$$InjectAdapter() {
    // The keys name the provided type and its members binding; false makes it unscoped, so every
    // get call builds a new Collection.
    super("wsk.key.p12.model.Collection", "members/wsk.key.p12.model.Collection", false, Collection.class);
  }

  @Override public void attach(Linker linker) {
    _entityParser = ( Binding<EntityDeliveryServiceParser>) linker.requestBinding("wsk.key.p12.utils.EntityDeliveryServiceParser", Collection.class, getClass().getClassLoader());
    _applicationGraph = ( Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", Collection.class, getClass().getClassLoader());
    _entityFactory = ( Binding<EntityFactory>) linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", Collection.class, getClass().getClassLoader());
    _fileUtils = ( Binding<FileUtils>) linker.requestBinding("wsk.key.p12.utils.FileUtils", Collection.class, getClass().getClassLoader());
    _deviceUtils = ( Binding<DeviceUtils>) linker.requestBinding("wsk.key.p12.utils.DeviceUtils", Collection.class, getClass().getClassLoader());
    _signalFactory = ( Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", Collection.class, getClass().getClassLoader());
    // Passing false for the must-have-injections flag lets the ContentElement members binding
    // resolve even when that class injects nothing.
    supertype = (Binding<ContentElement>) linker.requestBinding("members/wsk.key.p12.model.ContentElement", Collection.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go to the members set and none to the get set, because the constructor
    // takes no arguments.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public Collection get() {
    Collection result = new Collection();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Collection object) {
    object._entityParser = _entityParser.get();
    object._applicationGraph = _applicationGraph.get();
    object._entityFactory = _entityFactory.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._signalFactory = _signalFactory.get();
    // The inherited ContentElement fields are filled last, after this class's own six.
    supertype.injectMembers(object);
  }

}
