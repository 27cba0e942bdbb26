package wsk.key.p12.content.overlays;

/**
 * Store handed to overlay views for the state they keep per article.
 */
public interface IOverlayDataStore {
}
