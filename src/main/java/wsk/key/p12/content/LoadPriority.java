/*
 * Sortable load priority built from a content type, a lifecycle state and a sub priority. In
 * ascending order, TILE_BACKGROUND entries come first, then higher lifecycle-state ordinals, then
 * lower sub priorities, then later ContentType constants.
 */
package wsk.key.p12.content;

import wsk.key.p12.content.delegates.IContentLifecycle;

public class LoadPriority implements Comparable<LoadPriority> {
    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    /**
     * Declaration order matters, because compareTo uses these ordinals as the final tiebreak.
     */
    public enum ContentType {
        OVERLAY_VIEWPORT, TILE_VIEWPORT, OVERLAY, TILE_FOREGROUND, OVERLAY_BACKGROUND, TILE_BACKGROUND
    };

    public LoadPriority(final ContentType contentType,
                        final IContentLifecycle.LifecycleState lifecycleState, final int subPriority) {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    @Override
    public int compareTo(final LoadPriority other) {
        // A null other leaves this default, so comparing against null gives -1.
        int result = -1;
        if (other != null) {
            // A TILE_BACKGROUND entry sorts before any other type, and two TILE_BACKGROUND entries
            // are compared by the later rules.
            if (_contentType == ContentType.TILE_BACKGROUND) {
                if (other._contentType != ContentType.TILE_BACKGROUND) {
                    return -1;
                } else {
                    // fall through to lifecycleState comparison
                }
            } else if (other._contentType == ContentType.TILE_BACKGROUND) {
                return 1; // this is lower priority
            }

            // A lifecycle state declared later in its enum sorts earlier.
            if (_lifecycleState.ordinal() > other._lifecycleState.ordinal()) {
                result = -1; // this is higher priority
            } else if (other._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
                result = 1; // this is lower priority
            } else {
                // a lower sub priority means a higher load priority
                final int subdelta = _subPriority - other._subPriority;
                if (subdelta > 0) {
                    result = 1; // this is lower priority
                } else if (subdelta < 0) {
                    result = -1; // this is higher priority
                } else {
                    // For example, this OVERLAY (ordinal 2) against another TILE_VIEWPORT (ordinal
                    // 1) gives 1 - 2 = -1, so this sorts first. The same type gives 0.
                    result = other._contentType.ordinal() - _contentType.ordinal();
                }
            }
        }
        return result;
    }

    public ContentType getContentType() {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _lifecycleState;
    }

    public int getSubPriority() {
        return _subPriority;
    }

    @Override
    public String toString() {
        return "content type:" + _contentType + ", " + "lifecycle state:" + _lifecycleState + ", "
                + "sub priority:" + _subPriority;
    }
}
