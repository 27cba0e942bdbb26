/*
 * Supplies HttpUtils to the Dagger 1 graph through field injection of the OkHttpClient. attach
 * resolves the client binding by its class-name key, and getDependencies lists it as a members
 * dependency. get constructs the object and then assigns the field through injectMembers, which
 * needs attach to have run first.
 */
package wsk.key.p12.utils;

import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger generated class which is used to inject dependencies into HttpUtils.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements MembersInjector<HttpUtils>,
        Provider<HttpUtils>
{
    private Binding<OkHttpClient> _httpClient;

    public HttpUtils$$InjectAdapter()
    {
        super("wsk.key.p12.utils.HttpUtils", "members/wsk.key.p12.utils.HttpUtils", true, HttpUtils.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _httpClient = (Binding<OkHttpClient>) linker.requestBinding("com.squareup.okhttp.OkHttpClient",
                                                                    HttpUtils.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_httpClient);
    }

    @Override
    public HttpUtils get()
    {
        // The HttpUtils constructor already injects itself from the application graph and sets
        // client timeouts, so the field is set before injectMembers assigns it again.
        HttpUtils result = new HttpUtils();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(HttpUtils object)
    {
        object._httpClient = _httpClient.get();
    }
}
