/*
 * Base for operations that delete a purgeable model's stored files and report how many bytes were
 * freed.
 */
package wsk.key.p12.operation.purge;

import wsk.key.p12.model.Purgeable;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;

public abstract class AbstractPurgeOperation extends Operation<OperationProgress> {

	protected AbstractPurgeOperation(boolean isStateChanging) {
		super(isStateChanging);
		// Every purge subclass can be canceled.
		this._isCancelable = true;
	}

	abstract Purgeable getPurgeable();

	abstract long getBytesPurged();

}
