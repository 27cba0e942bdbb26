/*
 * The two screen orientations; toString gives the lowercase name, such as "portrait".
 */
package wsk.key.p12.model.enums;

public enum Orientation {
	PORTRAIT("portrait"), LANDSCAPE("landscape");

	private final String _value;

	Orientation(String value) {
		_value = value;
	}

	@Override
	public String toString() {
		return _value;
	}
}
