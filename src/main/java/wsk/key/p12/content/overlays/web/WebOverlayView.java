/*
 * Shows a web-based article overlay as a scalable web view. The constructor copies display
 * settings from the overlay model into the web view base class, builds a lifecycle delegate from
 * the injected factory, and registers the view as one of that delegate's visibility blockers.
 * Scrolling is dropped while the gesture detector reports a scale gesture. setScalingFactor scales
 * the view about its top-left corner and resizes its layout so that the scaled result keeps the
 * size it was first laid out at.
 */
package wsk.key.p12.content.overlays.web;

import android.annotation.SuppressLint;
import android.graphics.Rect;

import javax.inject.Inject;

import wsk.key.p12.analytics.OverlayTracker;
import wsk.key.p12.articlemodel.Overlay;
import wsk.key.p12.articlemodel.WebviewOverlay;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.content.IScalableContent;
import wsk.key.p12.content.delegates.ContentLifecycleDelegateFactory;
import wsk.key.p12.content.overlays.IOverlayDataStore;
import wsk.key.p12.content.overlays.IOverlayView;
import wsk.key.p12.model.Article;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.webview.DpsAbstractWebView;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements IScalableContent, IOverlayView {
    private final WebviewOverlay _overlay;
    private final OverlayTracker _tracker;
    private int _origHeight;
    private int _origWidth;
    private float _localScalingFactor;

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    public WebOverlayView(CollectionContext context,
            Article article,
            WebviewOverlay overlay,
            IOverlayDataStore overlayDataStore,
            SignalFactory signalFactory,
            ThreadUtils threadUtils
            ) {

        super(context, article, overlay.id, article.isMigrated());

        _overlay = overlay;
        _tracker = new OverlayTracker(overlay, article, context.getCollectionElement());

        // Configure the DpsAbstractWebView instance
        this._uri = _overlay.uri;
        this._scaleContentToFit = _overlay.scaleContentToFit;
        this._useTransparentBackground = _overlay.useTransparentBackground;
        this._userInteractionEnabled = _overlay.userInteractionEnabled;

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // The injected factory must already be set by the time this line runs; if the field is
        // null, this throws NullPointerException and the view is never built.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(
                this,
                overlay.autoStart,
                overlay.autoStartDelay,
                _context,
                _backgroundExecutor,
                signalFactory,
                threadUtils);
        _lifecycleDelegate.addVisibilityBlocker(this);

        // The reading API is only enabled for trusted content.
        setReadingApiEnabled(_overlay.isTrustedContent);

        // A pivot at the top-left corner makes setScaleX and setScaleY grow or shrink the view
        // from its origin rather than from its centre.
        this.setPivotX(0);
        this.setPivotY(0);
    }

    public WebviewOverlay getArticleOverlay() {
        return _overlay;
    }

    @Override
    public void unloadContent() {
        super.unloadContent();
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        // The base class's content element is cast here, so this throws ClassCastException if that
        // element is anything other than an Article.
        return (Article) _contentElement;
    }

    /*
    * Scrolling is ignored while a scale gesture is underway.
    */
    @Override
    public void scrollBy(int x, int y) {
        if (!_centralGestureDetector.isScaling()) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Uses the same guard as scrollBy, so absolute scroll jumps are also suppressed during a
        // scale gesture.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect parentViewport,
            boolean onScaleEnd) {

        float prevScaleFactor = _localScalingFactor;
        // The scale is relative to the anchor: an anchor of 2.0 with a current value of 3.0 gives
        // 1.5. _localScalingFactor starts at 0, so the first call with a nonzero ratio always
        // applies.
        _localScalingFactor = currentScalingFactor / anchorScalingFactor;

        // Don't modify view or create unnecessary view-layout invalidations unless there's a change!
        if (Float.compare(_localScalingFactor, prevScaleFactor) != 0) {
            setScaleX(_localScalingFactor);
            setScaleY(_localScalingFactor);
            if (getLayoutParams() != null) {
                // Each original size is captured only while the stored value is below 1. It is
                // read on the first scaled pass and kept after that, because later passes
                // overwrite the layout size with derived values.
                if (_origHeight < 1) {
                    // save the original height
                    _origHeight = getLayoutParams().height;
                }
                if (_origWidth < 1) {
                    // save the original width
                    _origWidth = getLayoutParams().width;
                }

                // adjust height and width for local scale factor
                getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
                getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect parentViewport, boolean viewInMotion) {
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }
}
