/*
 * Dagger provider that returns a new DistilledCardTemplate on every get. It declares no
 * dependencies and injects no members; the template's static signal factory comes from the
 * separate static injection, which must have run before get.
 */
package wsk.key.p12.model;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection adapter for {@link DistilledCardTemplate}
 */
public final class DistilledCardTemplate$$InjectAdapter extends Binding<DistilledCardTemplate> implements Provider<DistilledCardTemplate> {

    public DistilledCardTemplate$$InjectAdapter() {
        super("wsk.key.p12.model.DistilledCardTemplate", "members/wsk.key.p12.model.DistilledCardTemplate", false, DistilledCardTemplate.class);
    }

    @Override
    public DistilledCardTemplate get() {
        DistilledCardTemplate result = new DistilledCardTemplate();

        return result;
    }

}
