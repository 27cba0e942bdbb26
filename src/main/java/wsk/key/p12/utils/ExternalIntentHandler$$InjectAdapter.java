/*
 * Supplies ExternalIntentHandler instances to the Dagger 1 graph through field injection rather
 * than constructor arguments. attach resolves the AnalyticsTracker binding by its class-name key,
 * and getDependencies lists it among the members-injection dependencies. get builds the object
 * with the no-argument constructor and then fills the _tracker field through injectMembers.
 */
package wsk.key.p12.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.AnalyticsTracker;

/**
 * Dagger generated class which is used to inject dependencies into ExternalIntentHandler.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements
        MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler>
{
    private Binding<AnalyticsTracker> _tracker;
    
    public ExternalIntentHandler$$InjectAdapter()
    {
        super("wsk.key.p12.utils.ExternalIntentHandler", "members/wsk.key.p12.utils.ExternalIntentHandler", true,
              ExternalIntentHandler.class);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("wsk.key.p12.analytics.AnalyticsTracker",
                                                                     ExternalIntentHandler.class, getClass()
                                                                         .getClassLoader());
    }
    
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Only the members set is filled, because the tracker reaches the object through a field
        // and not through the constructor.
        injectMembersBindings.add(_tracker);
    }
    
    @Override
    public ExternalIntentHandler get()
    {
        ExternalIntentHandler result = new ExternalIntentHandler();
        injectMembers(result);
        return result;
    }
    
    @Override
    public void injectMembers(ExternalIntentHandler object)
    {
        // Writes the package-visible field directly, so attach must have run first.
        object._tracker = _tracker.get();
    }
    
}
