/*
 * Sums downloaded bytes across files against a fixed total. Each report stores the file's latest
 * count and shifts the running sum by the change since that file's previous report, so repeated
 * reports are not counted twice.
 */
package wsk.key.p12.operation;

import java.io.File;
import java.util.HashMap;

public class FileListDownloadProgress implements OperationProgress {
    private final long _totalBytes;
    private long _bytesDownloaded = 0;
    private final HashMap<File, Long> _bytesDownloadedMap = new HashMap<>();

    public FileListDownloadProgress(long totalBytes) {
        _totalBytes = totalBytes;
    }

    @Override
    public long getMaxProgress() {
        return _totalBytes;
    }

    public void setBytesDownloaded(File file, long bytesDownloaded) {
        // Adjust the total by the change since the last report for this file
        Long prevProgressObj = _bytesDownloadedMap.put(file, bytesDownloaded);
        long prevProgress = (prevProgressObj == null) ? 0 : prevProgressObj;
        // For example, reports of 100 and then 250 for one file move the sum from 0 to 100 to 250.
        _bytesDownloaded = _bytesDownloaded + bytesDownloaded - prevProgress;
    }

    @Override
    public long getCurrentProgress() {
        return _bytesDownloaded;
    }

    @Override
    public double getProgressPercent() {
        // Gives a fraction between zero and one, not a percentage.
        return ((double)_bytesDownloaded) / _totalBytes;
    }
}
