package wsk.key.p12.operation;

/**
 * Lifecycle of an operation. COMPLETED, FAILED and CANCELLED end it.
 */
public enum OperationState
{
    // begin in initialized state.
    INITIALIZED,
    PAUSED,
    // currently working on this operation
    ACTIVE,

    // Terminal states
    COMPLETED,
    FAILED,
    CANCELLED;
}
