/*
 * Records a new last-accessed time on any purgeable model and persists it, as an operation that
 * yields no result.
 */
package wsk.key.p12.operation.purge;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Purgeable;
import wsk.key.p12.operation.Operation;

public class UpdateAccessedTimeOperation extends Operation<Void> {

	private final Purgeable _purgeable;
	private final long _lastAccessedTime;

	public UpdateAccessedTimeOperation(Purgeable purgeable, long lastAccessedTime) {
		super(true);
		_purgeable = purgeable;
		_lastAccessedTime = lastAccessedTime;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s", _purgeable.getClass().getSimpleName(), _lastAccessedTime, _purgeable.getId());
		// The time is set first so that the following persist stores it.
		_purgeable.setLastAccessedTime(_key, _lastAccessedTime);
		_purgeable.persist();
	}

	@Override
	public String getThreadDescription() {
		// The model's id labels the thread running this operation.
		return _purgeable.getId();
	}
}
