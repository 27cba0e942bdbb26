/*
 * Declares the callback through which a parent operation reports each child operation's state
 * change.
 */
package wsk.key.p12.operation;

/**
 * Told about the state of each child operation run by an OperationList or an OperationBucket.
 */
public interface OperationChildItemListener
{
	void onOperationChildItemStateChange(Operation<OperationProgress> operation, OperationState state);
}
