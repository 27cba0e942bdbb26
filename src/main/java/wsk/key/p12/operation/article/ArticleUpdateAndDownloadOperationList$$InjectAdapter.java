/*
 * Dagger members-injection adapter for ArticleUpdateAndDownloadOperationList. attach resolves
 * bindings for ArticleViewUtils, OperationFactory and OperationList's injectable members.
 * injectMembers assigns the two package-private fields and then delegates so the superclass fields
 * are injected as well. None of the dependencies go through the constructor, which takes the
 * collection, element and article directly.
 */
package wsk.key.p12.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.collectionview.controller.ArticleViewUtils;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationList;

public final class ArticleUpdateAndDownloadOperationList$$InjectAdapter extends Binding<ArticleUpdateAndDownloadOperationList>
                                                                        implements MembersInjector<ArticleUpdateAndDownloadOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationFactory> _operationFactory;
  /**
   * Members binding of the superclass, requested so OperationList's own injected fields are also
   * filled in.
   */
  private Binding<OperationList> supertype;

  public ArticleUpdateAndDownloadOperationList$$InjectAdapter() {
    // Registered under a members key only, with no provide key and singleton false; the object is
    // created with new and injected afterwards.
    super(null, "members/wsk.key.p12.operation.article.ArticleUpdateAndDownloadOperationList", false, ArticleUpdateAndDownloadOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("wsk.key.p12.collectionview.controller.ArticleViewUtils", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("wsk.key.p12.operation.OperationFactory", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    // The two trailing flags mark the superclass binding as not requiring injections of its own
    // and as a library binding.
    supertype = (Binding<OperationList>) linker.requestBinding("members/wsk.key.p12.operation.OperationList", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings are listed as members-injection dependencies, since none are used to
    // construct the object.
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleUpdateAndDownloadOperationList object) {
    // Both fields are assigned before the superclass injection, so each is set by the time
    // injectMembers returns.
    object._articleViewUtils = _articleViewUtils.get();
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }
}
