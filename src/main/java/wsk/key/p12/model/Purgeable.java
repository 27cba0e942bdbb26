/*
 * The operations needed to track when an object was last accessed, persist it, and identify it by
 * id and by local storage id.
 */
package wsk.key.p12.model;

import java.sql.SQLException;

import wsk.key.p12.operation.OperationOwner;
import wsk.key.p12.utils.ModificationKey;

public interface Purgeable extends OperationOwner {
	public void setLastAccessedTime(ModificationKey modificationKey, long lastAccessedTime);

	public void persist() throws SQLException;

	public long getLastAccessedTime();

	public String getId();
	public String getLocalStorageId();

}
