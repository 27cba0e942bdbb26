/*
 * One instance per graph holds the latest referral. setMetrics replaces all of its values while
 * holding the instance lock, and getMapForObject takes the same lock, so a concurrent reader sees
 * either the old or the new referral, never a mix.
 */
package wsk.key.p12.analytics.metrics;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.model.joins.CollectionElement;

/**
 * The element the reader came from and the gesture that brought them here. One shared instance:
 * the last event that sets it is reported by every later event.
 */
@Singleton
public class ReferralMetrics extends AbstractMetrics {

    public enum GestureType {
        CLICK("click"), SCROLL("scroll"), UP("up"), BACK("back");

        private final String _name;

        GestureType(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }
    }

    @Inject
    public ReferralMetrics() {
        super("dps.referral.");
    }

    /**
     * The element may be null; then only the gesture is kept.
     */
    public synchronized void setMetrics(CollectionElement collectionElement, GestureType gesture) {
        clearData();
        if (collectionElement != null) {
            setContentData(collectionElement.getContentElement());
        }
        // A null gesture stores nothing, so the key is simply absent.
        setData("gesture", gesture != null ? gesture.toString() : null);
    }
}
