/*
 * Supplies ExceptionUtils instances to the Dagger 1 object graph through constructor injection.
 * The linker calls attach to resolve the NetworkUtils and FileUtils bindings, and getDependencies
 * reports both as constructor dependencies. get then asks each binding for its value and passes
 * both to the constructor, so attach has to run before get.
 */
package wsk.key.p12.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger generated class which is used to inject dependencies into ExceptionUtils.
 */
public final class ExceptionUtils$$InjectAdapter extends Binding<ExceptionUtils> implements Provider<ExceptionUtils>
{
    private Binding<NetworkUtils> networkUtils;
    private Binding<FileUtils> fileUtils;
    
    public ExceptionUtils$$InjectAdapter()
    {
        // The two keys are the provide key and the members key, and the true flag marks the
        // binding as a singleton.
        super("wsk.key.p12.utils.ExceptionUtils", "members/wsk.key.p12.utils.ExceptionUtils", true, ExceptionUtils.class);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("wsk.key.p12.utils.NetworkUtils",
                                                                     ExceptionUtils.class, getClass().getClassLoader());
        fileUtils = (Binding<FileUtils>) linker.requestBinding("wsk.key.p12.utils.FileUtils", ExceptionUtils.class,
                                                               getClass().getClassLoader());
    }
    
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        getBindings.add(networkUtils);
        getBindings.add(fileUtils);
    }
    
    @Override
    public ExceptionUtils get()
    {
        ExceptionUtils result = new ExceptionUtils(networkUtils.get(), fileUtils.get());
        return result;
    }
}
