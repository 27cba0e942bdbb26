/*
 * Dagger binding that fills the injected fields of an ArticleUpdateOperationList without
 * constructing it. attach looks up the bindings it needs, getDependencies reports them as
 * members-injection dependencies, and injectMembers sets ArticleViewUtils and then hands the same
 * object to the OperationList members binding so the parent's injected fields are filled too.
 * attach has to run before injectMembers, because both binding fields stay null until then.
 */
package wsk.key.p12.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.collectionview.controller.ArticleViewUtils;
import wsk.key.p12.operation.OperationList;

/**
 * A binding for {@code Class ArticleUpdateOperationList}
 *
 * Note: This is auto-generated file.
 */
public final class ArticleUpdateOperationList$$InjectAdapter extends Binding<ArticleUpdateOperationList>
    implements MembersInjector<ArticleUpdateOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationList> supertype;

  public ArticleUpdateOperationList$$InjectAdapter() {
    // A null provide key means this binding can only inject members into an existing instance; it
    // cannot create one.
    super(null, "members/wsk.key.p12.operation.article.ArticleUpdateOperationList", false, ArticleUpdateOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding(
        "wsk.key.p12.collectionview.controller.ArticleViewUtils", ArticleUpdateOperationList.class, getClass().getClassLoader());
    // The parent's binding is requested under its "members/" key, so only field injection is asked
    // of it.
    supertype = (Binding<OperationList>) linker.requestBinding(
        "members/wsk.key.p12.operation.OperationList", ArticleUpdateOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleUpdateOperationList object) {
    object._articleViewUtils = _articleViewUtils.get();
    // The subclass field is set first and the parent's fields second, all on the same object.
    supertype.injectMembers(object);
  }

}
