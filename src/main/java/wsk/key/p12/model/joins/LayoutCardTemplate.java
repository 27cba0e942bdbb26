/*
 * Joins a layout to a card template as one ORMLite row, with each layout and card template pair
 * unique, and invalidates the layout whenever the card template's width or height changes. Rows
 * read from the database hold only foreign ids, so getLayout and getCardTemplate each reload their
 * object once on first use. postConstruct subscribes the change handler to the card template's
 * signal, loading the template first if needed. persist writes the row only when it is dirty and
 * not marked unpersisted.
 */
package wsk.key.p12.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.CardTemplate;
import wsk.key.p12.model.Layout;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.persistence.Persistent;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;

@DatabaseTable
public class LayoutCardTemplate implements Persistent{

    /**
     * Created once by getDao; the static _persistenceManager must be injected before the first
     * call.
     */
    static Dao<LayoutCardTemplate, Integer> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Returns the DAO responsible for persisting this class.
     */
    public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException{
        if(_dao == null){
            _dao = _persistenceManager.createDao(LayoutCardTemplate.class, Integer.class);
        }
        return _dao;
    }

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * layoutId and cardTemplateId together are unique, so the same pair cannot be stored twice.
     */
    @DatabaseField(columnName = "layoutId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
    private Layout _layout;

    @DatabaseField(columnName = "cardTemplateId", foreign = true, indexName="queryIndex", uniqueCombo = true)
    private CardTemplate _cardTemplate;

    @DatabaseField(generatedId = true)
    private int _id;

    private boolean _hasPostConstructed = false;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /** Non-exclusive read lock */
    protected final Lock _readLock = _lock.readLock();

    /** exclusive write lock */
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * True once the foreign object is complete, either because it was passed to the public
     * constructor or because its getter reloaded it.
     */
    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
    private AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);

    /**
     * False means the row still needs writing; _unpersisted true blocks every write.
     */
    private AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Each change named width or height invalidates the layout, once per such change; a list
     * holding width, height and color calls invalidate twice.
     */
    private final Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler = new Signal.Handler<List<PropertyChange<CardTemplate>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CardTemplate>> data) {
            for(PropertyChange<CardTemplate> change: data){
                if(change.getPropertyName().equals("width") ||
                        change.getPropertyName().equals("height")){
                    getLayout().invalidate();
                }
            }
        }
    };

    /**
     * Rows read from the database start as persisted, so persist writes nothing until _persisted
     * is cleared.
     */
    LayoutCardTemplate(){
        _persisted.set(true);
    }

    /**
     * Complete objects are passed in, so no reload is needed; _persisted stays false, so the first
     * persist creates the row.
     */
    public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate){
        _layout = layout;
        _cardTemplate = cardTemplate;
        _hasLoadedLayout.set(true);
        _hasLoadedCardTemplate.set(true);
    }

    public Layout getLayout(){
        // getAndSet lets a single caller run the query; if it throws, the flag stays true and the
        // id-only Layout is returned from then on.
        if(!_hasLoadedLayout.getAndSet(true) && _layout != null){
            synchronized(Layout.DATABASE_LOCK){
                try {
                    _layout = Layout.getDao().queryForId(_layout.getId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
                }
            }
        }
        _readLock.lock();
        try {
            return _layout;
        } finally {
            _readLock.unlock();
        }
    }

    public CardTemplate getCardTemplate(){
        // Follows the same load-once pattern as getLayout, but queries under CardTemplate's own
        // monitor.
        if(!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null){
            synchronized(CardTemplate.DATABASE_LOCK){
                try {
                    _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                }
            }
        }
        _readLock.lock();
        try {
            return _cardTemplate;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        // Loads the card template if needed before subscribing, so the handler is attached to the
        // complete object.
        getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
    }

    public void persist() throws SQLException {
        _readLock.lock();
        try{
            // Only the first call after a change reaches the database; the flag is set before
            // createOrUpdate, so a failed write is not retried by later calls.
            if (!_persisted.getAndSet(true)){
                if(!_unpersisted.get()){
                    synchronized(LayoutCardTemplate.DATABASE_LOCK){
                        getDao().createOrUpdate(this);
                    }
                }
            }
        }
        finally{
            _readLock.unlock();
        }
    }
}
