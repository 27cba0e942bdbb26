package wsk.key.p12.downloadmanager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.utils.HttpUtils;

/**
 * A {@code Binding<DpsDownloadRunnable>} implementation which injects the
 * annotated fields of {@code DpsDownloadRunnable}.
 */
public final class DpsDownloadRunnable$$InjectAdapter extends Binding<DpsDownloadRunnable> implements
    MembersInjector<DpsDownloadRunnable> {
    private Binding<HttpUtils> _httpUtils;
    private Binding<LoggingService> _loggingService;

    public DpsDownloadRunnable$$InjectAdapter() {
        // The key is members-only and the binding is not a singleton. No provide key is given, so
        // this adapter only fills fields on an existing object.
        super(null, "members/wsk.key.p12.downloadmanager.DpsDownloadRunnable", false,
            DpsDownloadRunnable.class);
    }

    /**
     * Retrieve any necessary {@code Binding<T>} from the {@code Linker}.
     */
    @Override
    public void attach(Linker linker) {
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("wsk.key.p12.utils.HttpUtils",
            DpsDownloadRunnable.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>) linker.requestBinding(
            "wsk.key.p12.logging.LoggingService", DpsDownloadRunnable.class,
            getClass().getClassLoader());
    }

    /**
     * Collect all other required {@code Binding<T>}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings) {
        // Both are field injections, so they belong in the members-injection set, not in
        // getBindings.
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_loggingService);
    }

    /**
     * Applies each field {@code Binding<T>} to the given {@code DpsDownloadRunnable}.
     */
    @Override
    public void injectMembers(DpsDownloadRunnable object) {
        // The fields are package-private, which lets this same-package adapter assign them
        // directly.
        object._httpUtils = _httpUtils.get();
        object._loggingService = _loggingService.get();
    }

}
