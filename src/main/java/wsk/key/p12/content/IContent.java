/*
 * Contract for displayable content: its view, layer type, lifecycle delegate and memory estimate
 * per lifecycle state.
 */
package wsk.key.p12.content;

import android.view.View;

import wsk.key.p12.content.delegates.IContentLifecycle;

public interface IContent{
    public View getView();
    public boolean setLayerType(int layerType);
    public IContentLifecycle getLifecycleDelegate();
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state);
}
