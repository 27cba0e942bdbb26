/*
 * Turns the access string from article data into one of three access levels.
 */
package wsk.key.p12.model.enums;

/**
 * Who may open an article: anyone, anyone within the metered allowance, or only entitled users.
 */
public enum AccessState {
	FREE("free"), METERED("metered"), PROTECTED("protected");

	public final String parseValue;

	AccessState(String parseValue) {
		this.parseValue = parseValue;
	}

	/**
	 * Unknown or missing values count as FREE.
	 */
	public static AccessState parse(String value) {
		for (AccessState state : values()) {
			// equalsIgnoreCase is false for null, so "Metered" gives METERED while null and
			// unknown text fall through to FREE.
			if (state.parseValue.equalsIgnoreCase(value)) {
				return state;
			}
		}
		return FREE;
	}
}
