/*
 * Dagger binding that builds and member-injects the ApplicationOpenHelper singleton. The linker
 * calls attach first to resolve the Context, UpgradeHelper and superclass-members bindings, and
 * getDependencies then reports them for graph validation. get constructs the helper from the
 * Context and passes it to injectMembers, which sets the upgrade helper and then runs any
 * superclass injection.
 */
package wsk.key.p12.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
  private Binding<Context> contextBinding;
  private Binding<UpgradeHelper> upgradeHelperBinding;
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  public ApplicationOpenHelper$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on the
    // target class.
    super("wsk.key.p12.persistence.ApplicationOpenHelper", "members/wsk.key.p12.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class, getClass().getClassLoader());
    upgradeHelperBinding = (Binding<UpgradeHelper>) linker.requestBinding("wsk.key.p12.persistence.UpgradeHelper", ApplicationOpenHelper.class, getClass().getClassLoader());
    // Passing false for must-have-injections lets the superclass members binding resolve even when
    // the superclass has nothing to inject.
    supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(contextBinding);
    injectMembersBindings.add(upgradeHelperBinding);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ApplicationOpenHelper get() {
    // The bindings are only non-null after attach has run. The constructor throws if an instance
    // already exists, so this succeeds once per process.
    ApplicationOpenHelper result = new ApplicationOpenHelper(contextBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ApplicationOpenHelper object) {
    object._upgradeHelper = upgradeHelperBinding.get();
    supertype.injectMembers(object);
  }
}
