/*
 * Dagger binding that both provides BitmapFactory instances and injects their five instance
 * fields. attach must run first to resolve the bindings; after that, get builds an instance and
 * injectMembers copies each dependency into it. The static device utilities field is set by
 * BitmapFactory$$StaticInjection, not here.
 */
package wsk.key.p12.image;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.content.MemoryManager;
import wsk.key.p12.utils.BitmapUtils;
import wsk.key.p12.utils.FileUtils;

/**
 * A binding for {@code BitmapFactory}'s static or injected members.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<MemoryManager> _memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // Passes the provide key, the members key, true to mark the binding as a singleton in line
    // with BitmapFactory's Singleton annotation, and the class that requires it.
    super("wsk.key.p12.image.BitmapFactory", "members/wsk.key.p12.image.BitmapFactory", true, BitmapFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   */
  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified class name, with BitmapFactory recorded
    // as the class that requires it.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("wsk.key.p12.utils.FileUtils", BitmapFactory.class, getClass().getClassLoader());
    _settingService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", BitmapFactory.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("wsk.key.p12.utils.BitmapUtils", BitmapFactory.class, getClass().getClassLoader());
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("wsk.key.p12.image.BitmapPool", BitmapFactory.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("wsk.key.p12.content.MemoryManager", BitmapFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally get dependencies of this injector. Add them to the 
   * mustHaveInjections set if field / method injection is required
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go only into the members set. None are listed for provision because BitmapFactory
    // is built with its no-argument constructor.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_memoryManager);
  }

  /**
   * Returns a fully injected instance
   */
  @Override
  public BitmapFactory get() {
    // The constructor also asks the application graph to inject this instance. injectMembers then
    // assigns the fields from this adapter's bindings.
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields annotated with {@code @Inject}
   */
  @Override
  public void injectMembers(BitmapFactory object) {
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._memoryManager = _memoryManager.get();
  }

}
