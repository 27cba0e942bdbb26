/*
 * Lets Dagger 1 build and fill an OperationFactory through plain method calls. The linker first
 * calls attach, which looks up one binding per injected field by its fully qualified type name.
 * getDependencies then reports those bindings as members-injection dependencies, so the graph can
 * link and check them. After linking, get creates the factory with its no-argument constructor,
 * and injectMembers copies each binding's value into the matching package-private field. Calling
 * get or injectMembers before attach leaves the binding fields null and fails with a
 * NullPointerException.
 */
package wsk.key.p12.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.articlemodel.parser.ArticleManifestXmlReader;
import wsk.key.p12.articlemodel.parser.ArticleXmlReader;
import wsk.key.p12.articlemodel.parser.FolioXmlReader;
import wsk.key.p12.articlemodel.parser.ManifestJsonReader;
import wsk.key.p12.collectionview.controller.ArticleViewUtils;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.downloadmanager.DpsDownloadManager;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.utils.factories.StreamFactory;

/**
 * A <code>{@link dagger.internal.Binding}</code> implementation which uses Dagger 1 to construct instances of type
 * {@link wsk.key.p12.operation.OperationFactory}.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory>
    implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  /**
   * One binding per injected field of OperationFactory, listed in the same order as those fields;
   * each stays null until attach runs and is read in injectMembers.
   */
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<DpsDownloadManager> _downloadManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<ArticleXmlReader> _articleXmlReader;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<ArticleManifestXmlReader> _manifestXmlReader;
  private Binding<ManifestJsonReader> _manifestJsonReader;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<SignalFactory> _signalFactory;

  public OperationFactory$$InjectAdapter() {
    super("wsk.key.p12.operation.OperationFactory", "members/wsk.key.p12.operation.OperationFactory", true, OperationFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the bare type name with no qualifier, so only an unqualified binding of that
    // exact type will match. OperationFactory.class is given as the requester, which ties link
    // errors to it, and this adapter's class loader is used to resolve the bound types.
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class, getClass().getClassLoader());
    _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("wsk.key.p12.downloadmanager.DpsDownloadManager", OperationFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", OperationFactory.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("wsk.key.p12.utils.FileUtils", OperationFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("wsk.key.p12.utils.DeviceUtils", OperationFactory.class, getClass().getClassLoader());
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("wsk.key.p12.utils.factories.StreamFactory", OperationFactory.class, getClass().getClassLoader());
    _articleXmlReader = (Binding<ArticleXmlReader>) linker.requestBinding("wsk.key.p12.articlemodel.parser.ArticleXmlReader", OperationFactory.class, getClass().getClassLoader());
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("wsk.key.p12.articlemodel.parser.FolioXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestXmlReader = (Binding<ArticleManifestXmlReader>) linker.requestBinding("wsk.key.p12.articlemodel.parser.ArticleManifestXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestJsonReader = (Binding<ManifestJsonReader>) linker.requestBinding("wsk.key.p12.articlemodel.parser.ManifestJsonReader", OperationFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", OperationFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", OperationFactory.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("wsk.key.p12.utils.PreferencesService", OperationFactory.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("wsk.key.p12.utils.DatabaseUtils", OperationFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("wsk.key.p12.collectionview.controller.ArticleViewUtils", OperationFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", OperationFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The getBindings set is left untouched because the constructor takes no arguments; all
    // sixteen bindings are field dependencies, so they all go into injectMembersBindings.
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_articleXmlReader);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_manifestXmlReader);
    injectMembersBindings.add(_manifestJsonReader);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public OperationFactory get() {
    // Construction and injection are separate steps, so the same injectMembers also serves callers
    // that already hold an instance.
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result ;
  }

  @Override
  public void injectMembers(OperationFactory object) {
    // Each get() asks the bound provider for its value at injection time. The direct field
    // assignments compile only because both classes share a package and the fields are
    // package-private.
    object._applicationGraph = _applicationGraph.get();
    object._downloadManager = _downloadManager.get();
    object._threadUtils = _threadUtils.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._streamFactory = _streamFactory.get();
    object._articleXmlReader = _articleXmlReader.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._manifestXmlReader = _manifestXmlReader.get();
    object._manifestJsonReader = _manifestJsonReader.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._databaseUtils = _databaseUtils.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._signalFactory = _signalFactory.get();
  }
}
