/*
 * Defines the logging categories that DpsLog checks, each pairing an Android log tag with an
 * on/off flag. Every category is enabled unless it is built with the two-argument constructor and
 * false. The six categories built that way are ANALYTICS, BITMAP_POOLING, DOWNSAMPLING, GESTURE,
 * PERFORMANCE and RENDERER.
 */
package wsk.key.p12.debug.log;

/**
 * Contains different groupings for constraining information flow through the log.
 * <p>
 * NOTE: max 23 characters for Tag name
 */
public enum DpsLogCategory {

    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS", false),
    ARTICLE_CONTROLLER("ARTICLE_CONTROLLER"),
    ARTICLE_DOWNLOAD("ARTICLE_DOWNLOAD"),
    ARTICLE_PROCESSING("ARTICLE_PROCESSING"),
    ARTICLE_UPDATE("ARTICLE_UPDATE"),
    ARTICLE_VIEW("ARTICLE_VIEW"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH_VIEW"),
    BACKDOOR("BACKDOOR"),
    BITMAP_POOLING("BITMAP_POOLING", false),
    BROWSE_PAGE_DOWNLOAD("BROWSE_PAGE_DOWNLOAD"),
    BROWSE_VIEW("BROWSE_VIEW"),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT_LIFECYCLE"),
    DATABASE("DATABASE"),
    DELIVERY("DELIVERY"),
    DOWNLOAD("DOWNLOAD"),
    DOWNSAMPLING("DOWNSAMPLING", false),
    DRAWER("DRAWER"),
    ENTITLEMENT("ENTITLEMENT"),
    ENTITY_DOWNLOAD("ENTITY_DOWNLOAD"),
    /**
     * At exactly 23 characters, this tag sits at the limit and passes through the constructor
     * untruncated.
     */
    EXTERNAL_INTENT_HANDLER("EXTERNAL_INTENT_HANDLER"),
    FILE_PURGE("FILE_PURGE"),
    GESTURE("GESTURE", false),
    HTML("HTML"),
    HUD("HUD"),
    HYPERLINKS("HYPERLINKS"),
    JS_BRIDGE("JS_BRIDGE"),
    LIBRARY_VIEW("LIBRARY_VIEW"),
    LOGGING("LOGGING"),
    LOG_TEST("LOG_TEST"),
    MEMORY("MEMORY"),
    METERING("METERING"),
    MODEL("MODEL"),
    MSO("MSO"),
    NAVIGATION_CONTROLLER("NAVIGATION_CONTROLLER"),
    NETWORK("NETWORK"),
    OFFERS("OFFERS"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PARSING("PARSING"),
    PAYWALL("PAYWALL"),
    PDF("PDF"),
    PERFORMANCE("PERFORMANCE", false),
    PINNING("PINNING"),
    PREFLIGHT("PREFLIGHT"),
    PROOFING("PROOFING"),
    PURCHASING("PURCHASING"),
    RENDERER("RENDERER", false),
    SETTINGS("SETTINGS"),
    SHARED_RESOURCE("SHARED_RESOURCE"),
    TEMPORARY("TEMPORARY"),
    UPGRADE("UPGRADE"),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    VIEW_CONTROLLER("VIEW_CONTROLLER"),
    WEBVIEW("WEBVIEW");


    private boolean _isEnabled;
    private final String _tag;

    DpsLogCategory(final String tag) {
        _isEnabled = true;
        // A null tag becomes INVALIDTAG. A tag longer than 23 characters keeps only its first 23,
        // which matches the length limit Android places on log tags, so a 25-character tag loses
        // its last two characters.
        String validTag =  tag == null? "INVALIDTAG" : tag;
        _tag = validTag.length() > 23 ? validTag.substring(0,23) : validTag;
    }

    DpsLogCategory(final String tag, boolean isEnabled){
        // Runs the one-argument constructor first, so the tag is checked the same way, and then
        // replaces the default enabled flag with the given value.
        this(tag);
        _isEnabled = isEnabled;
    }

    public boolean isEnabled() {return _isEnabled;}

    public String getTag() {
        return _tag;
    }
}
