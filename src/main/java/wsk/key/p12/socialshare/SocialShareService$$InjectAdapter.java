/*
 * Lets Dagger build SocialShareService: the binding is registered under the class's provide and
 * members keys and flagged as a singleton. get() only calls the no-argument constructor, because
 * the service has no dependencies to link.
 */
package wsk.key.p12.socialshare;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger InjectAdapter class for {@link wsk.key.p12.socialshare.SocialShareService}
 */
public final class SocialShareService$$InjectAdapter extends Binding<SocialShareService> implements Provider<SocialShareService> {

    public SocialShareService$$InjectAdapter() {
        super("wsk.key.p12.socialshare.SocialShareService", "members/wsk.key.p12.socialshare.SocialShareService", true, SocialShareService.class);
    }

    @Override
    public SocialShareService get() {
        SocialShareService result = new SocialShareService();
        return result;
    }

}
