/*
 * Supplies AssetUtils to Dagger through constructor injection. attach resolves the Context
 * binding, getDependencies reports it as a get-time dependency, and get passes its value to the
 * constructor. The true flag marks the binding as a singleton, matching @Singleton on the class.
 */
package wsk.key.p12.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger InjectAdapter class for {@link wsk.key.p12.utils.AssetUtils}
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("wsk.key.p12.utils.AssetUtils", "members/wsk.key.p12.utils.AssetUtils", true, AssetUtils.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }
  @Override
  public AssetUtils get() {
    AssetUtils result = new AssetUtils(context.get());
    return result;
  }
}
