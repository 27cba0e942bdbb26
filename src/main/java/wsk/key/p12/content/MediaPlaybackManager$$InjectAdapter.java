/*
 * Dagger binding that both constructs and injects MediaPlaybackManager. get calls the no-argument
 * constructor and then sets _mediaUtils from the linked binding. That constructor already injects
 * itself through the application graph when an application exists, so the field can be assigned
 * twice. attach must run before get or injectMembers.
 */
package wsk.key.p12.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.utils.MediaUtils;

public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
    private Binding<MediaUtils> _mediaUtils;

    public MediaPlaybackManager$$InjectAdapter() {
        // Has a provide key and members key; the third argument marks the binding as a singleton.
        super("wsk.key.p12.content.MediaPlaybackManager", "members/wsk.key.p12.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("wsk.key.p12.utils.MediaUtils", MediaPlaybackManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_mediaUtils);
    }

    @Override
    public MediaPlaybackManager get() {
        MediaPlaybackManager result = new MediaPlaybackManager();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MediaPlaybackManager object) {
        object._mediaUtils = _mediaUtils.get();
    }

}
