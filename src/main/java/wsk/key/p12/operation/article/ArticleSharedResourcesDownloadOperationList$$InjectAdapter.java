/*
 * Dagger members-injection adapter for ArticleSharedResourcesDownloadOperationList. attach asks
 * the linker for the OperationFactory binding and for OperationList's members binding.
 * injectMembers then sets the package-private _operationFactory field and passes the object on so
 * the superclass fields are injected as well.
 */
package wsk.key.p12.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationList;

public final class ArticleSharedResourcesDownloadOperationList$$InjectAdapter extends Binding<ArticleSharedResourcesDownloadOperationList>
                                                                              implements MembersInjector<ArticleSharedResourcesDownloadOperationList> {
  private Binding<OperationFactory> _operationFactory;
  /**
   * Binding for OperationList's own injectable members, so the superclass fields are filled along
   * with this class's.
   */
  private Binding<OperationList> supertype;

  public ArticleSharedResourcesDownloadOperationList$$InjectAdapter() {
    // Only a members key is given, with no provide key, and singleton is false; the class is
    // constructed by its own constructor and only has fields injected afterwards.
    super(null, "members/wsk.key.p12.operation.article.ArticleSharedResourcesDownloadOperationList", false, ArticleSharedResourcesDownloadOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("wsk.key.p12.operation.OperationFactory", ArticleSharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    // The two trailing flags mark this supertype binding as not requiring injections of its own
    // and as a library binding.
    supertype = (Binding<OperationList>) linker.requestBinding("members/wsk.key.p12.operation.OperationList", ArticleSharedResourcesDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into the members-injection set because they are used only by injectMembers,
    // not to construct the object.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleSharedResourcesDownloadOperationList object) {
    // This class's field is assigned before the superclass members are injected.
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }
}
