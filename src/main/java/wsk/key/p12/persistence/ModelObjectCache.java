package wsk.key.p12.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Allows ORMLite to manage object instances in a universal cache, ensuring that only one instance of any given class
 * for each id will be instantiated.
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache {
	
	@Inject
	public ModelObjectCache() {
		// true selects weak references, so an entry can disappear once nothing else holds the
		// object.
		super(true);
	}
	
	
	@Override
	public <T, ID> void put(Class<T> clazz, ID id, T data) {
		T obj = get(clazz, id);
		// Putting the same instance again returns early, so injection and postConstruct run at
		// most once per put of a new instance.
		if (obj == data) return;
		
		super.put(clazz, id, data);
		
		// after the object is put into the cache, call its post-injection method
		if (data instanceof Persistent && ((Persistent) data).shouldPostConstruct()) {
			// Injection runs before postConstruct so that the hook can use injected fields.
			applicationGraph.inject(data);
			((Persistent) data).postConstruct();
		}
	}
	
	/**
	 * This is set only by members injection. Until then, put must not receive a Persistent object
	 * that asks for post-construction.
	 */
	@Inject ObjectGraph applicationGraph;
	
	/**
	 * Puts an item into the cache without calling its post-construct method or performing Dagger injection.
	 * @param <T> the object's type
	 * @param <ID> the type of the objects ID field
	 * @param clazz the object's literal type
	 * @param id the object's foreign ID
	 * @param data the object instance to insert
	 */
	public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
		T obj = get(clazz, id);
		if (obj == data) return;
		
		super.put(clazz, id, data);
	}
}
