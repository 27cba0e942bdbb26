/*
 * Gives background playback the audio overlay to play, the title and subtext to show, and the
 * audio length in milliseconds, on top of the playable-content contract.
 */
package wsk.key.p12.content.overlays;

import wsk.key.p12.articlemodel.AudioOverlay;
import wsk.key.p12.content.IPlayableContent;

/**
 * Audio content that can keep playing in the background, with the text shown for it in the media
 * notification and on the remote control client.
 */
public interface AudioPlayable extends IPlayableContent {

    AudioOverlay getAudioOverlay();

    String getDisplayTitle();

    String getDisplaySubtext();

    /**
     * @return the length of the audio in milliseconds
     */
    long getDuration();
}
