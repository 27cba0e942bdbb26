/*
 * Records one change to a named property of a target in final fields, with an optional origin. The
 * createList factories wrap a single change in a new ArrayList, so callers can pass it where a
 * list of changes is expected and add more to it.
 */
package wsk.key.p12.signal;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the change of one named property of a target object.
 */
public class PropertyChange<T> {

	/**
	 * The target has no getter here; it is only held as a field.
	 */
	private final T _target;
	private final String _propertyName;
	private final Object _oldValue;
	private final Object _newValue;
	private final Object _origin;

	/**
	 * @param origin whatever caused or describes the change; may be null
	 */
	public PropertyChange(T target, String propertyName, Object oldValue, Object newValue, Object origin) {
		_target = target;
		_propertyName = propertyName;
		_oldValue = oldValue;
		_newValue = newValue;
		_origin = origin;
	}

	/**
	 * A mutable list holding one change without an origin.
	 */
	public static <T> List<PropertyChange<T>> createList(T target, String propertyName, Object oldValue, Object newValue) {
		// Delegates with a null origin, so getOrigin returns null for changes built this way.
		return createList(target, propertyName, oldValue, newValue, null);
	}

	/**
	 * A mutable list holding one change.
	 */
	public static <T> List<PropertyChange<T>> createList(T target, String propertyName, Object oldValue, Object newValue,
			Object origin) {
		List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>();
		list.add(new PropertyChange<T>(target, propertyName, oldValue, newValue, origin));
		return list;
	}

	public String getPropertyName() {
		return _propertyName;
	}

	public Object getOldValue() {
		return _oldValue;
	}

	public Object getNewValue() {
		return _newValue;
	}

	public Object getOrigin() {
		return _origin;
	}
}
