/*
 * Lets Dagger build BackdoorUtils as a singleton. With no dependencies to link, get only calls the
 * no-argument constructor, so the settings file is not read until loadBackdoorFile is called.
 */
package wsk.key.p12.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger InjectAdapter class for {@link wsk.key.p12.utils.BackdoorUtils}
 */
public final class BackdoorUtils$$InjectAdapter extends Binding<BackdoorUtils> implements Provider<BackdoorUtils> {

    public BackdoorUtils$$InjectAdapter() {
        super("wsk.key.p12.utils.BackdoorUtils", "members/wsk.key.p12.utils.BackdoorUtils", true, BackdoorUtils.class);
    }

    @Override
    public BackdoorUtils get() {
        BackdoorUtils result = new BackdoorUtils();
        return result;
    }

}
