/*
 * Immutable drawer row: a type plus an optional payload, such as an element, the auth model or a
 * logo href, and otherwise null.
 */
package wsk.key.p12.collectionview.drawer;

public class DrawerMenuItem {
    public enum ItemType {
        BRANDING_IMAGE, COLLECTION_ELEMENT, SIGN_IN, SETTINGS, MY_PROJECTS, DIVIDER, TEST_ACTIVITY
    }
    public final ItemType type;
    public final Object extra;
    public DrawerMenuItem(ItemType type, Object extra) {
        this.type = type;
        this.extra = extra;
    }
    public DrawerMenuItem(ItemType type) {
        this.type = type;
        this.extra = null;
    }
}
