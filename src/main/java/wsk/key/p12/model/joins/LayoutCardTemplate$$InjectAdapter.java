/*
 * Lets the dagger object graph create a LayoutCardTemplate through its package-private no-argument
 * constructor; no members are injected, so get returns the bare instance.
 */
package wsk.key.p12.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class LayoutCardTemplate$$InjectAdapter extends Binding<LayoutCardTemplate> implements Provider<LayoutCardTemplate> {

  public LayoutCardTemplate$$InjectAdapter() {
    super("wsk.key.p12.model.joins.LayoutCardTemplate", "members/wsk.key.p12.model.joins.LayoutCardTemplate", false, LayoutCardTemplate.class);
  }

  @Override
  public LayoutCardTemplate get() {
    LayoutCardTemplate result = new LayoutCardTemplate();
    return result;
  }

}
