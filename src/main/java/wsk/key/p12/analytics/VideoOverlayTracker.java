/*
 * Adds video playback reporting to the overlay tracker. An atomic flag pairs overlay start and
 * stop events, and a play-state field filters out repeated video calls, so only state transitions
 * send VideoStart, VideoPause, VideoResume or VideoStop. The first trackVideoStart must come
 * before the other video calls, because it builds the Adobe media settings that the rest check for
 * in _mediaMetrics.
 */
package wsk.key.p12.analytics;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import wsk.key.p12.MainApplication;
import wsk.key.p12.articlemodel.Overlay;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.joins.CollectionElement;

public class VideoOverlayTracker extends OverlayTracker {
    /**
     * This map is passed to each trackMedia call. It holds the video name, the media settings and
     * the latest progress in seconds, which each reported event overwrites.
     */
    protected Map<String, Object> _mediaMetrics = new ConcurrentHashMap<String, Object>();
    private VideoPlayState _videoPlayState = VideoPlayState.UNINITIALIZED;
    private AtomicBoolean _isOverlayStarted = new AtomicBoolean(false);

    public VideoOverlayTracker(Overlay overlay, Article article, CollectionElement collectionElement) {
        super(overlay, article, collectionElement);

        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void trackStart(boolean isAutoplay) {
        // Only the first start after construction or after a stop is reported, so start, start,
        // stop, stop yields one OverlayStart and one OverlayStop.
        if (_isOverlayStarted.compareAndSet(false, true)) {
            super.trackStart(isAutoplay);
        }
    }

    @Override
    public void trackStop() {
        if (_isOverlayStarted.compareAndSet(true, false)) {
            super.trackStop();
        }
    }

    public void trackVideoStart(int duration, int progress) {
        synchronized (_videoPlayState) {
            if (_videoPlayState == VideoPlayState.UNINITIALIZED) {
                initializeMediaSettings(duration);
            }
            // After initialization the state is still UNINITIALIZED, so the first call always
            // reports VideoStart. Later calls report only when the video is not already playing.
            if (_videoPlayState != VideoPlayState.PLAYING) {
                // Progress arrives in milliseconds and is rounded up to whole seconds, so 1500
                // becomes 2.0.
                _mediaMetrics.put("progress", Math.ceil(progress / 1000.0));
                _tracker.trackMedia("VideoStart", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }

    public void trackVideoStop(int progress) {
        // The media settings entry exists only after trackVideoStart has run, so this check
        // rejects a stop, pause or resume that comes before any start.
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
        } else {
            synchronized (_videoPlayState) {
                if (_videoPlayState != VideoPlayState.STOPPED) {
                    _mediaMetrics.put("progress", Math.ceil(progress / 1000.0));
                    _tracker.trackMedia("VideoStop", _mediaMetrics);
                    _videoPlayState = VideoPlayState.STOPPED;
                }
            }
        }
    }

    public void trackVideoPause(int progress) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
        } else {
            synchronized (_videoPlayState) {
                // A pause is reported only from the playing state, and a stopped or already paused
                // video sends nothing.
                if (_videoPlayState != VideoPlayState.PAUSED && _videoPlayState != VideoPlayState.STOPPED) {
                    _mediaMetrics.put("progress", Math.ceil(progress / 1000.0));
                    _tracker.trackMedia("VideoPause", _mediaMetrics);
                    _videoPlayState = VideoPlayState.PAUSED;
                }
            }
        }
    }

    public void trackVideoResume(int progress) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
        } else {
            synchronized (_videoPlayState) {
                // A resume is reported from the paused or stopped state and moves the state back
                // to playing.
                if (_videoPlayState != VideoPlayState.PLAYING) {
                    _mediaMetrics.put("progress", Math.ceil(progress / 1000.0));
                    _tracker.trackMedia("VideoResume", _mediaMetrics);
                    _videoPlayState = VideoPlayState.PLAYING;
                }
            }
        }
    }

    private void initializeMediaSettings(int duration) {
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            String videoName = (String) _overlayMetrics.getData("id");
            // The duration is in milliseconds and is floored to seconds, so 61999 becomes 61.0.
            // The video name comes from the overlay metrics' id entry.
            MediaSettings mediaSettings = Media.settingsWith(videoName,
                    Math.floor(duration / 1000.0),
                    "Android Native Player",
                    "Android Native Player Id");
            mediaSettings.milestones = "25,50,75";
            mediaSettings.segmentByMilestones = true;
            mediaSettings.completeCloseOffsetThreshold = 2;

            _mediaMetrics.put("videoName", videoName);
            _mediaMetrics.put("mediaSettings", mediaSettings);
        } else {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has already been initialized. MediaSettings should only be initialized once");
        }
    }

    /**
     * UNINITIALIZED lasts until the first VideoStart, and each of the other three states records
     * the last reported playback event.
     */
    public enum VideoPlayState {
        UNINITIALIZED, PLAYING, PAUSED, STOPPED;
    }
}
