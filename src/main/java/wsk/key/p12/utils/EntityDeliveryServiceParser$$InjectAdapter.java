/*
 * Builds and populates EntityDeliveryServiceParser instances for a Dagger object graph. attach
 * asks the Linker for the JsonFactory and PreferencesService bindings, and getDependencies reports
 * both as member-injection dependencies. get constructs a parser with its no-argument constructor,
 * then calls injectMembers to copy one instance from each binding into the parser's fields. attach
 * must run before get or injectMembers, because both read the binding fields it assigns.
 */
package wsk.key.p12.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** 
 * Dagger binding that provides and injects the EntityDeliveryServiceParser class. 
 */
public final class EntityDeliveryServiceParser$$InjectAdapter extends Binding<EntityDeliveryServiceParser>
    implements MembersInjector<EntityDeliveryServiceParser>, Provider<EntityDeliveryServiceParser> {
  private Binding<JsonFactory> _jsonFactory;
  private Binding<PreferencesService> _preferencesService;

  public EntityDeliveryServiceParser$$InjectAdapter() {
    // Registers the binding under both a provide key and a members key; the true flag marks it as
    // a singleton, matching the @Singleton annotation on the parser class.
    super("wsk.key.p12.utils.EntityDeliveryServiceParser",
          "members/wsk.key.p12.utils.EntityDeliveryServiceParser", true,
          EntityDeliveryServiceParser.class);
  }

  @Override
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory",
        EntityDeliveryServiceParser.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("wsk.key.p12.utils.PreferencesService",
        EntityDeliveryServiceParser.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public EntityDeliveryServiceParser get() {
    EntityDeliveryServiceParser result = new EntityDeliveryServiceParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntityDeliveryServiceParser object) {
    object._jsonFactory = _jsonFactory.get();
    object._preferencesService = _preferencesService.get();
  }
}
