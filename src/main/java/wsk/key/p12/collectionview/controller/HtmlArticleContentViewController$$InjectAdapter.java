/*
 * Injects the two @Inject fields of HtmlArticleContentViewController through a Dagger
 * members-injection binding. attach must run first: it asks the Linker for the ContentFactory and
 * ArticleViewUtils bindings and for the members binding of AbstractArticleContentViewController.
 * getDependencies then reports all three so the graph can link them. injectMembers sets the two
 * fields from their bindings, then passes the same object to the supertype binding for the fields
 * declared higher up.
 */
package wsk.key.p12.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.content.ContentFactory;

/**
 * A binding to inject the members of HtmlArticleContentViewController instances.
 */
public final class HtmlArticleContentViewController$$InjectAdapter
    extends Binding<HtmlArticleContentViewController> implements MembersInjector<HtmlArticleContentViewController> {
  private Binding<ContentFactory> _contentFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<AbstractArticleContentViewController> supertype;

  public HtmlArticleContentViewController$$InjectAdapter() {
    // The null provide key means this binding only injects members and never constructs instances;
    // false marks it as not a singleton.
    super(null, "members/wsk.key.p12.collectionview.controller.HtmlArticleContentViewController", false, HtmlArticleContentViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(
      Linker linker) {
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("wsk.key.p12.content.ContentFactory", HtmlArticleContentViewController.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("wsk.key.p12.collectionview.controller.ArticleViewUtils", HtmlArticleContentViewController.class, getClass().getClassLoader());
    // Unlike the two field bindings, this asks for a members binding with mustHaveInjections false
    // and library true, so the superclass is accepted even if it declares no injected fields.
    supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/wsk.key.p12.collectionview.controller.AbstractArticleContentViewController", HtmlArticleContentViewController.class,
        getClass().getClassLoader(), false, true);

  }

  @Override
  public void getDependencies(
      Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlArticleContentViewController object) {
    // Both fields are read from bindings set in attach, so calling this before attach throws
    // NullPointerException.
    object._contentFactory = _contentFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    // Injects the inherited fields into the same instance after this class's own fields are set.
    supertype.injectMembers(object);
  }

}
