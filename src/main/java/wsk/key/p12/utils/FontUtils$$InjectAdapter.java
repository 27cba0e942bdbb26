package wsk.key.p12.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger generated class which is used to inject dependencies into FontUtils.
 */
public final class FontUtils$$InjectAdapter extends Binding<FontUtils> implements Provider<FontUtils>
{
    public FontUtils$$InjectAdapter()
    {
        // true marks the binding as a singleton; FontUtils has no injected dependencies.
        super("wsk.key.p12.utils.FontUtils", "members/wsk.key.p12.utils.FontUtils", true, FontUtils.class);
    }
    
    @Override
    public FontUtils get()
    {
        FontUtils result = new FontUtils();
        return result;
    }
    
}
