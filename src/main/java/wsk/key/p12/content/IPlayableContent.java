/*
 * Contract for content that exposes a delegate controlling its playback.
 */
package wsk.key.p12.content;

import wsk.key.p12.content.delegates.IPlayable;

public interface IPlayableContent {
    public IPlayable getPlayDelegate();
}
