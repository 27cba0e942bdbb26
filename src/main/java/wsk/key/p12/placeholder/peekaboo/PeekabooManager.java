/*
 * A singleton built through constructor injection from an Android context and a
 * PreferencesService. It holds two hash maps: one from each entity view controller to a
 * CollectionView, and one from each CollectionView to its PeekabooController row.
 */
package wsk.key.p12.placeholder.peekaboo;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.collectionview.controller.AbstractEntityViewController;
import wsk.key.p12.collectionview.view.CollectionView;
import wsk.key.p12.utils.PreferencesService;

@Singleton
public class PeekabooManager {

    private final Context _context;
    private final PreferencesService _preferencesService;

    private Map<AbstractEntityViewController, CollectionView> _viewControllerMap = new HashMap<AbstractEntityViewController, CollectionView>();
    private Map<CollectionView, PeekabooController> _collectionViewMap = new HashMap<CollectionView, PeekabooController>();

    @Inject
    public PeekabooManager(Context context, PreferencesService preferencesService) {
        this._context = context;
        this._preferencesService = preferencesService;
    }
}
