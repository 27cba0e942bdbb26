/*
 * Lets operations register with and report completion to their owner, ask for its current
 * state-changing operation, and have modification keys checked.
 */
package wsk.key.p12.operation;

import wsk.key.p12.utils.KeyValidator;

public interface OperationOwner extends KeyValidator
{
    Operation<?> getCurrentStateChangingOperation();
    void operationComplete(Operation<?> operation);
    void registerOperation(Operation<?> operation);
}
