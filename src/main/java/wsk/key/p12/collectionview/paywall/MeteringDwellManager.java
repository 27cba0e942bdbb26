/*
 * Keeps at most one dwell, identified by CollectionElement id, and recomputes it whenever an
 * element is registered or removed or the scroll position signal fires; every recomputation runs
 * under the instance lock. A threshold timer on a main-looper Handler marks the dwell counted and
 * passes registration to the background executor, and ending a counted dwell passes the preview
 * event there too.
 */
package wsk.key.p12.collectionview.paywall;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.analytics.ArticleEvents;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.controller.CollectionScrollPositionManager;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.CollectionScrollPosition;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.enums.AccessState;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Counts metered previews. Article view controllers register the elements whose content is on
 * screen (not behind a paywall). When the focused element is one of them and holds a METERED
 * article the user is not entitled to, a dwell timer starts. Once the user has stayed on it for
 * DWELL_THRESHOLD_MILLIS the article is registered as viewed, which uses up a preview. When the
 * user leaves such an article, an ARTICLE_PREVIEW event with the time spent on it is sent.
 * Leaving before the threshold counts nothing.
 */
public class MeteringDwellManager {

    /** How long a metered article must stay in focus before it counts as previewed. */
    static final long DWELL_THRESHOLD_MILLIS = 5000;

    /**
     * Filled by the inject call in the constructor; null until then.
     */
    @Inject EntitlementService _entitlementService;
    @Inject ArticleEvents _articleEvents;
    @Inject BackgroundExecutor _executor;

    private final CollectionScrollPositionManager _scrollPositionManager;
    /**
     * Runs the threshold timer on the main thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /** Displayed elements, by CollectionElement id. */
    private final Map<Integer, CollectionElement> _displayedElements = new HashMap<>();

    /** The element being dwelt on, null when none. */
    private CollectionElement _dwellElement = null;
    /**
     * Taken from elapsedRealtime, which wall-clock changes do not move.
     */
    private long _dwellStartTime = 0L;
    /**
     * Set when the threshold fires; it limits registration to once per dwell and decides whether
     * endDwell sends the preview event.
     */
    private boolean _dwellCounted = false;

    public MeteringDwellManager(CollectionContext collectionContext, CollectionScrollPositionManager scrollPositionManager) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _scrollPositionManager = scrollPositionManager;
        // The handler field is initialised before the constructor body runs, so it is already
        // non-null here.
        _scrollPositionManager.getPositionChangedSignal().add(_positionChangedHandler);
    }

    public synchronized void registerDisplayedElement(CollectionElement element) {
        // Keyed by id: registering the same id again replaces the entry, and a single unregister
        // removes it.
        _displayedElements.put(element.getId(), element);
        updateDwell();
    }

    public synchronized void unregisterDisplayedElement(CollectionElement element) {
        // An element that was never registered changes nothing and triggers no recomputation.
        if (_displayedElements.remove(element.getId()) != null) {
            updateDwell();
        }
    }

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _positionChangedHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            // Takes the same lock as the register methods, which updateDwell requires.
            synchronized (MeteringDwellManager.this) {
                updateDwell();
            }
        }
    };

    private final Runnable _dwellThresholdReached = new Runnable() {
        @Override
        public void run() {
            synchronized (MeteringDwellManager.this) {
                // A run that finds the dwell already ended or counted does nothing.
                if (_dwellElement == null || _dwellCounted) {
                    return;
                }
                _dwellCounted = true;
                // The cast holds because a dwell only starts on elements that countsAsPreview
                // accepted as Articles.
                final Article article = (Article) _dwellElement.getContentElement();
                DpsLog.d(DpsLogCategory.METERING, "Dwell threshold reached for %s", article.getId());
                // Registering may reach the entitlement server, so it runs off the UI thread.
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        _entitlementService.registerArticleViewed(article);
                    }
                });
            }
        }
    };

    /**
     * Starts, keeps or ends the dwell so that it follows the focused displayed metered article.
     * Callers hold the lock.
     */
    private void updateDwell() {
        CollectionElement focused = getFocusedElement();
        CollectionElement candidate = null;
        // The focused element qualifies only if an article view controller registered it and it
        // counts as a preview.
        if (focused != null && _displayedElements.containsKey(focused.getId()) && countsAsPreview(focused)) {
            candidate = focused;
        }

        // Same element: the timer keeps running, so a position change 2 s into a dwell does not
        // push the threshold past 5 s.
        if (candidate != null && _dwellElement != null && candidate.getId() == _dwellElement.getId()) {
            return;
        }

        // Runs for every change, also when nothing qualifies: it cancels the timer and reports the
        // previous dwell if it was counted.
        endDwell();

        if (candidate != null) {
            _dwellElement = candidate;
            _dwellStartTime = SystemClock.elapsedRealtime();
            _dwellCounted = false;
            _handler.postDelayed(_dwellThresholdReached, DWELL_THRESHOLD_MILLIS);
        }
    }

    private void endDwell() {
        _handler.removeCallbacks(_dwellThresholdReached);
        if (_dwellElement != null && _dwellCounted) {
            final Article article = (Article) _dwellElement.getContentElement();
            // Measured from the start, so it includes the time before the threshold: a start at
            // 10000 ms and an end at 17500 ms give 7.5 s.
            final double dwellSeconds = (SystemClock.elapsedRealtime() - _dwellStartTime) / 1000.0;
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    _articleEvents.trackPreview(article, dwellSeconds, _entitlementService.getConsumedPreviews());
                }
            });
        }
        _dwellElement = null;
        _dwellCounted = false;
    }

    /**
     * True for a METERED article that is readable only through metering: neither the article nor
     * its collection is entitled.
     */
    private boolean countsAsPreview(CollectionElement element) {
        ContentElement<?> content = element.getContentElement();
        if (!(content instanceof Article)) {
            return false;
        }
        Article article = (Article) content;
        // Metering is checked first, so with it off no article state is read.
        return _entitlementService.isMeteringEnabled()
                && article.getAccessState() == AccessState.METERED
                && !article.isEntitled()
                && !element.getCollection().isEntitled();
    }

    private CollectionElement getFocusedElement() {
        CollectionScrollPosition position = _scrollPositionManager.getScrollPosition();
        if (position == null) {
            return null;
        }
        List<CollectionElement> elements = position.getViewableElements();
        int focusIndex = position.getFocusIndex();
        // A missing list or an index out of range means no focus, which ends any running dwell.
        if (elements == null || focusIndex < 0 || focusIndex >= elements.size()) {
            return null;
        }
        return elements.get(focusIndex);
    }
}
