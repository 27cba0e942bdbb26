/*
 * Holds a fixed maximum and a current count for pin progress; the count is volatile so readers on
 * other threads see the latest value.
 */
package wsk.key.p12.operation.pinning;

import wsk.key.p12.operation.OperationProgress;

public class PinOperationProgress implements OperationProgress
{
    private final long _maxProgress;
    private volatile long _currentProgress;

    public PinOperationProgress(long maxProgress)
    {
        _maxProgress = maxProgress;
    }

    @Override
    public long getMaxProgress()
    {
        return _maxProgress;
    }

    @Override
    public long getCurrentProgress()
    {
        return _currentProgress;
    }

    @Override
    public double getProgressPercent()
    {
        // Returns a fraction, not a percent: 25 of 100 gives 0.25.
        return (double)(_currentProgress) / _maxProgress;
    }

    public void setCurrentProgress(long currentProgress)
    {
        _currentProgress = currentProgress;
    }

}
