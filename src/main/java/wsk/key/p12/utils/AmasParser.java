/*
 * Streams a permissions JSON response into MasterAccount objects with Jackson's token-by-token
 * parser. parsePermissionResponse opens the parser and hands it to _parsePermissionResponse, which
 * walks the masters array. For each master, helpers parse the publications, the arrays of
 * permission strings and the _links object. Each helper advances the shared parser to its closing
 * token, so the caller resumes at the right place. Entities are built through EntityFactory, and
 * Jackson parse errors are rethrown as IOException.
 */
package wsk.key.p12.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.preflight.MasterAccount;
import wsk.key.p12.model.preflight.PreflightPublication;

@Singleton
public class AmasParser {

	@Inject
	EntityFactory _entityFactory;
	@Inject
	JsonFactory _jsonFactory;
	
	@Inject
	public AmasParser() {
		super();
	}

	/**
	 * Expects a root object whose first field is masters. Other IOExceptions from the stream
	 * propagate unchanged.
	 */
	public ArrayList<MasterAccount> parsePermissionResponse(final InputStream response) throws IOException {
    	try {
	        JsonParser jp = _jsonFactory.createParser(response);
	        // This first nextToken moves onto the root START_OBJECT; createParser itself reads no
	        // token.
	        jp.nextToken();
	        ArrayList<MasterAccount> list = _parsePermissionResponse(jp);
	        jp.close();
	        return list;
    	} catch(JsonParseException e) {
    		DpsLog.d(DpsLogCategory.PARSING, e);
			// Converts the error to IOException so callers handle a single exception type; only
			// the message text is carried over.
			throw new IOException("Json parsing error : " + e.getMessage());
    	}
	}
	
	private ArrayList<MasterAccount> _parsePermissionResponse(JsonParser jp) throws IOException {
		ArrayList<MasterAccount> list = new ArrayList<MasterAccount>();
		// Moves from START_OBJECT to the first field name. Anything is parsed only if that name is
		// masters. For example, {"other":1,"masters":[...]} yields an empty list, because only the
		// first field is checked.
		jp.nextToken();
		if ("masters".equals(jp.getText())) {
			// Steps onto the masters START_ARRAY. Each outer iteration then lands on either a
			// master's START_OBJECT or the closing END_ARRAY.
			jp.nextToken();
			while(jp.nextToken() != JsonToken.END_ARRAY) {
				String id = null;
				String name = null;
				ArrayList<String> permissions = null;
				ArrayList<PreflightPublication> publications = null;
				// Each nextToken lands on a field name or the object's END_OBJECT. After a field
				// name the parser is moved onto its value. Helpers and skipChildren leave it on
				// that value's last token, so the next nextToken reaches the following field.
				while(jp.nextToken() != JsonToken.END_OBJECT) {
					JsonToken token2 = jp.getCurrentToken();
					if (token2 == JsonToken.FIELD_NAME) {
						String fieldName = jp.getCurrentName();
						jp.nextToken();
						if ("id".equals(fieldName)) {
							id = jp.getText();						
						} else if ("title".equals(fieldName)) {
							name = jp.getText();
						} else if ("permissions".equals(fieldName)) {
							permissions = _parsePermissions(jp);
						} else if ("publications".equals(fieldName)) {
							publications = _parsePublications(jp);
						} else {
							// skipChildren passes over a nested object or array and does nothing
							// for a scalar value, so unknown fields of any shape are ignored.
							jp.skipChildren();
						}
					} else if (token2 == JsonToken.START_ARRAY) {
						jp.skipChildren(); // Currently skipping over arrays;
					} else if (token2 == JsonToken.START_OBJECT) {
						jp.skipChildren();
					}
				}
				// Masters without both id and title are dropped. When permissions or publications
				// are absent, they stay null and reach the factory as null, not as an empty list.
				if (id != null && name != null) {
					list.add(_entityFactory.createMasterAccount(id, name, permissions, publications));
				}
			}
		}
		return list;
	}

	/**
	 * Called with the parser on the publications START_ARRAY, and returns with it on the matching
	 * END_ARRAY. It uses the same per-object loop as for masters but also reads name and _links.
	 */
	private ArrayList<PreflightPublication> _parsePublications(JsonParser jp) throws IOException {
		ArrayList<PreflightPublication> list = new ArrayList<PreflightPublication>();
		while(jp.nextToken() != JsonToken.END_ARRAY) {
			String id = null;
			String name = null;
			String title = null;
			ArrayList<String> permissions = null;
			Map<String, String> links = null;
			while(jp.nextToken() != JsonToken.END_OBJECT) {
				JsonToken token = jp.getCurrentToken();
				if (token == JsonToken.FIELD_NAME) {
					String fieldName = jp.getCurrentName();
					jp.nextToken();
					if ("id".equals(fieldName)) {
						id = jp.getText();						
					} else if ("title".equals(fieldName)) {
						title = jp.getText();
					} else if ("name".equals(fieldName)) {
						name = jp.getText();
					} else if ("permissions".equals(fieldName)) {
						permissions = _parsePermissions(jp);
					} else if ("_links".equals(fieldName)) {
						links = _parseLinks(jp);
					} else {
						jp.skipChildren();
					}
				} else if (token == JsonToken.START_ARRAY) {
					jp.skipChildren(); // Currently skipping over arrays;
				} else if (token == JsonToken.START_OBJECT) {
					jp.skipChildren();
				}
			}
			// A publication needs both id and title to be kept; name, permissions and the link may
			// be null.
			if (id != null && title != null) {
				// Only the producer entry's href is used. For example, _links
				// {"producer":{"href":"x"}} gives producerLink x. A publication with no _links, or
				// with no producer key, gets null.
				String producerLink = links != null ? links.get("producer") : null;
				list.add(_entityFactory.createPreflightPublication(id, title, name, producerLink, permissions));
			}
		}
		return list;
	}
	
	/**
	 * Expects the parser on the _links START_OBJECT. Every entry value must be an object, because
	 * the inner loop reads until END_OBJECT. Keys whose object has no href are left out of the
	 * map.
	 */
	private Map<String, String> _parseLinks(JsonParser jp) throws IOException {
		Map<String, String> links = new HashMap<String, String>();
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String key = jp.getCurrentName();
			String value = null;
			// Moves onto the entry's START_OBJECT so that the inner loop starts at the entry's
			// first field.
			jp.nextToken();
			while(jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				jp.nextToken();
				if ("href".equals(fieldName)) {
					value = jp.getText();
				} else {
					jp.skipChildren();
				}				
			}
			if (value != null) {
				links.put(key, value);
			}
		}
		return links;
	}
	
	/**
	 * Collects the string elements of the array and passes over scalar elements such as numbers or
	 * null. It returns with the parser on the array's END_ARRAY.
	 */
	private ArrayList<String> _parsePermissions(JsonParser jp) throws IOException {
		ArrayList<String> list = new ArrayList<String>();
		while(jp.nextToken() != JsonToken.END_ARRAY) {
			JsonToken token = jp.getCurrentToken();
			if (token == JsonToken.VALUE_STRING) {
				list.add(jp.getValueAsString());
			}
		}
		return list;
	}

}
