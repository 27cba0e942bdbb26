/*
 * Fixes the generic view model to VideoOverlay and adds no state, so getOverlay returns a
 * VideoOverlay without a cast.
 */
package wsk.key.p12.collectionview.model;

import wsk.key.p12.articlemodel.VideoOverlay;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.joins.CollectionElement;

/**
 * View state of a video overlay.
 */
public class VideoOverlayViewModel extends AbstractContentViewModel<VideoOverlay> {

    public VideoOverlayViewModel(VideoOverlay overlay, Article article, CollectionElement collectionElement) {
        super(overlay, article, collectionElement);
    }
}
