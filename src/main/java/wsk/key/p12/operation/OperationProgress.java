/*
 * Progress report read from a running operation, as a percentage plus current and maximum counts.
 */
package wsk.key.p12.operation;

public interface OperationProgress
{
    double getProgressPercent();
    long getCurrentProgress();
    long getMaxProgress();
}
