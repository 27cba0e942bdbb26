package wsk.key.p12.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger generated class which is used to inject dependencies into FileUtils.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils>
{
    public FileUtils$$InjectAdapter()
    {
        // true marks the binding as a singleton; FileUtils has no dependencies, so there is no
        // attach step.
        super("wsk.key.p12.utils.FileUtils", "members/wsk.key.p12.utils.FileUtils", true, FileUtils.class);
    }
    
    @Override
    public FileUtils get()
    {
        FileUtils result = new FileUtils();
        return result;
    }
}
