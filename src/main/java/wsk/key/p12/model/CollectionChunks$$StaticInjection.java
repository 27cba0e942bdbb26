/*
 * Fills the four static dependencies of CollectionChunks, which every instance shares. attach
 * resolves a binding for each by its class-name key, and inject copies the bound values into the
 * static fields. inject must run before any CollectionChunks is constructed or deserialized,
 * because both the field initializer of the merge signal and readObject call the static signal
 * factory.
 */
package wsk.key.p12.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.EntityDeliveryServiceParser;
import wsk.key.p12.utils.HttpUtils;

public final class CollectionChunks$$StaticInjection extends StaticInjection {
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityDeliveryServiceParser> _entityParser;
	private Binding<SignalFactory> _signalFactory;

    @Override
    public void attach(Linker linker) {
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("wsk.key.p12.utils.HttpUtils", CollectionChunks.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", CollectionChunks.class, getClass().getClassLoader());
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("wsk.key.p12.utils.EntityDeliveryServiceParser", CollectionChunks.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", CollectionChunks.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        // Assigning static fields changes them for all existing and future instances at once.
        CollectionChunks._httpUtils = _httpUtils.get();
        CollectionChunks._settingsService = _settingsService.get();
        CollectionChunks._entityParser = _entityParser.get();
        CollectionChunks._signalFactory = _signalFactory.get();
    }
}
