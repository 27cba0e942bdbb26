/*
 * Holds no state. releaseResources is the single hook collection activities call when they finish
 * for good, and as shown it does nothing.
 */
package wsk.key.p12.content;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Shared by every collection activity; the last one to finish asks it to let go of what its
 * renderers hold.
 */
@Singleton
public class RendererFactory {

    @Inject
    public RendererFactory() {
    }

    /**
     * Called when a collection activity finishes for good (not on a recreate). No renderer is made
     * through this factory yet, so there is nothing held to release.
     */
    public void releaseResources() {
    }
}
