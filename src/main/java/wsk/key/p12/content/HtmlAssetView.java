package wsk.key.p12.content;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;

import javax.inject.Inject;

import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.controller.NavigationController;
import wsk.key.p12.collectionview.view.CollectionDrawerLayout;
import wsk.key.p12.content.delegates.ContentLifecycleDelegateFactory;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.ArticleScrollPosition;
import wsk.key.p12.model.ScrollPosition;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.concurrent.CalledFromWrongThreadException;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.webview.DpsAbstractWebView;

/**
 * WebView for one collection element's HTML asset. It saves the scroll offset on every real scroll
 * once loaded, and restores it on construction unless a named anchor was given.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView {
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    DeviceUtils _deviceUtils;
    private boolean _shouldNotifyContentHeightChanges;
    private final LoadPriority.ContentType _contentType;
    private final CollectionElement _collectionElement;

    // we need to force reject the gesture to allow the left swipe to open the drawer
    private boolean _forceRejectGesture = false;

    public HtmlAssetView(CollectionContext collectionContext,
                         CollectionElement collectionElement, Uri contentUri, final LoadPriority.ContentType contentType,
                         String namedAnchor, SignalFactory signalFactory, boolean scaleToFitHtml) {
        // collectionElement is dereferenced here, before the Uri check, so a null element fails
        // with a NullPointerException rather than the IllegalArgumentException below.
        super(collectionContext, collectionElement.getContentElement(), "HTMLArticle", scaleToFitHtml);

        if (contentUri == null) {
            throw new IllegalArgumentException("Uri is null");
        }

        _contentType = contentType;
        _namedAnchor.set(namedAnchor);
        _uri = contentUri;
        setContentDescription(collectionElement.getContentElement().getTitle());
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        // The injected factory and thread utils must already be set at this point, or this line
        // throws.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType,
                signalFactory, _threadUtils);
        _lifecycleDelegate.addVisibilityBlocker(this);
        // Must be assigned before the restore below, because scrollToLastSavedPosition reads it.
        _collectionElement = collectionElement;

        // A named anchor wins over the saved scroll position; the position is only restored when
        // no anchor was passed.
        if (_namedAnchor.get() == null) {
            scrollToLastSavedPosition();
        }
    }

    @SuppressLint("NewApi")
    public void navToNamedAnchor(String namedAnchor) {
        // Both branches touch the WebView (loadUrl or reload), so anything other than the main
        // thread is rejected up front.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }

        // before KitKat the hash is set through JavaScript; later versions reload the content with the anchor
        String escapedAnchor = namedAnchor == null ? null : namedAnchor.replace("\\", "\\\\").replace("\"", "\\\"");
        String script= "window.location.hash=\""+escapedAnchor+"\";";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:"+script);
        } else {
            _namedAnchor.set(namedAnchor);
            reloadContent();
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // The flag is only ever cleared here, once both heights are positive, so later
        // invalidations skip the height reads.
        if (_shouldNotifyContentHeightChanges) {
            int contentHeight = getContentHeight();
            int height = getHeight();
            // we can only proceed once both the actual WebView height and the content height are known,
            // which is indicated by both values being greater than 0
            if (contentHeight > 0 && height > 0) {
                _shouldNotifyContentHeightChanges = false;
            }
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Ignores callbacks that report no movement, so the same position is not saved again.
        if (l != oldl || t != oldt) {
            super.onScrollChanged(l, t, oldl, oldt);

            // Scrolls before the page has loaded are not saved.
            if (_hasLoaded && _collectionElement != null) {
                float scale = getWebViewClient().getScaleFactor();
                // the saved position is the scroll offset divided by the current scale factor,
                // stored together with the scale factor the page was initially loaded at
                float pixelOffset = t / scale;

                // Example: t=600 at scale 2.0 saves offset 300 (truncated toward zero) with the
                // initial scale factor. Restoring at factor 2.0 gives 600 again.
                ScrollPosition scrollPosition = new ArticleScrollPosition((int) pixelOffset, getWebViewClient().getInitialScaleFactor());
                _collectionElement.setScrollPosition(scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
                DpsLog.d(DpsLogCategory.WEBVIEW, "onScrollChanged(%s), scrollPosition saved (%s)", t, scrollPosition);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // if the ACTION_DOWN is less than the SWIPE_OPEN_THRESHOLD we're probably left swiping to
            // open the drawer, we force the gesture to be rejected for the duration of this touch event
            // and set _forceRejectGesture to false when we get the next ACTION_DOWN
            if (event.getRawX() < CollectionDrawerLayout.SWIPE_OPEN_THRESHOLD) {
                _forceRejectGesture = true;
            } else {
                _forceRejectGesture = false;
            }
        }
        // While forced, the WebView reports the event as unhandled for the whole gesture, until
        // the next ACTION_DOWN re-evaluates it.
        return !_forceRejectGesture ? super.onTouchEvent(event) : false;
    }

    public void scrollToLastSavedPosition() {
        // Assumes any stored position is an ArticleScrollPosition; another ScrollPosition subtype
        // throws ClassCastException. A null position skips the restore.
        ArticleScrollPosition scrollPosition = (ArticleScrollPosition) _collectionElement.getScrollPosition();
        if (scrollPosition != null) {
            int pixelOffset = scrollPosition.getPixelOffset();
            float scaleFactor;
            if (Float.isNaN(scrollPosition.getScaleFactor())) {
                scaleFactor = _deviceUtils.getDeviceDensity(); // no scale factor was saved, use the device density
            } else {
                scaleFactor = scrollPosition.getScaleFactor();
            }
            // Inverse of the save in onScrollChanged, e.g. offset 300 with factor 2.0 scrolls to
            // y=600.
            int yOffset = (int) (pixelOffset * scaleFactor);
            DpsLog.d(DpsLogCategory.WEBVIEW, "scrollTo(%s) scaleFactor=%s, pixelOffset=%s", yOffset,
                    scaleFactor, pixelOffset);
            scrollTo(0, yOffset);
        }
    }
}
