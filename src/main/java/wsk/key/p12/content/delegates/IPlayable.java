/*
 * Lets a caller pause, rewind, free and observe the playback of one content item, with each state
 * change pushed to a single listener.
 */
package wsk.key.p12.content.delegates;

import wsk.key.p12.content.IPlayableContent;

/**
 * The playback side of a playable piece of content.
 */
public interface IPlayable {

    enum PlayState {
        PLAYING, PAUSED
    }

    /**
     * Told about each change of the play state, together with the content that changed.
     */
    interface OnPlayStateChangedListener {
        void onPlayStateChange(IPlayableContent content, PlayState playState);
    }

    void pause();

    /**
     * Goes back to the start, as if playback had never begun.
     */
    void reset();

    /**
     * Frees the player. Playing again needs the player to be prepared anew.
     */
    void release();

    /**
     * Only PLAYING and PAUSED exist, so a finished, failed or freed player reports PAUSED.
     */
    PlayState getPlayState();

    /**
     * Replaces any listener set before; null removes it.
     */
    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);
}
