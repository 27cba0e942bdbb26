/*
 * Turns low-level I/O failures into DistributionException values that carry a viewer error code,
 * and reads those codes back as a coarse download failure category. convertIOException asks the
 * injected NetworkUtils and FileUtils which code to pick. getDownloadFailureType maps the code
 * back, so the two methods agree on which codes mean network trouble and which mean disk trouble.
 */
package wsk.key.p12.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.operation.exceptions.DistributionException;

/**
 * Provides utilities related to exceptions.
 */
@Singleton
public class ExceptionUtils
{
    
    /**
     * Types of download error
     */
    public enum DownloadFailureType
    {
        NETWORK, FULL_DISK, OTHER
    };
    
    private final NetworkUtils _networkUtils;
    private final FileUtils _fileUtils;
    
    @Inject
    public ExceptionUtils(NetworkUtils networkUtils, FileUtils fileUtils)
    {
        _networkUtils = networkUtils;
        _fileUtils = fileUtils;
    }
    
    /**
     * Converts an IOException into a DistributionException carrying a matching error code.
     */
    public DistributionException convertIOException(IOException e)
    {
        DistributionException de;
        // Socket, DNS, interrupted-I/O and SSL failures count as network loss outright, without
        // asking NetworkUtils.
        if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof InterruptedIOException
            || e instanceof SSLException)
        {
            de = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null, -1);
        }
        else
        {
            // For any other IOException the checks run in order, and being offline wins over low
            // disk space, so an offline device with a full card still reports NETWORK_UNAVAILABLE.
            if (!_networkUtils.isOnline())
            {
                de = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null,
                                               -1);
            }
            else if (_fileUtils.getAvailableSpaceOnSdCard() < 30000000L)
            {
                // The cut-off is 30,000,000 bytes: with 29,000,000 bytes free and the device
                // online, a generic IOException becomes NOT_ENOUGH_SPACE_TO_DOWNLOAD.
                de = new DistributionException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                                               "Out of disk space error", e, null, -1);
            }
            else
            {
                de = new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "Unknown Error", e, null, -1);
            }
        }
        return de;
    }
    
    /**
     * Returns download failure type. It's always one of {@link DownloadFailureType}'s types
     */
    public DownloadFailureType getDownloadFailureType(Throwable throwable)
    {
        // Any other Throwable, including null, and any other error code fall through to OTHER.
        if (throwable instanceof DistributionException)
        {
            DistributionException de = (DistributionException) throwable;
            ViewerExceptionCode errorCode = de.getErrorCode();
            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE)
            {
                return DownloadFailureType.NETWORK;
            }
            else if (errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD)
            {
                return DownloadFailureType.FULL_DISK;
            }
        }
        return DownloadFailureType.OTHER;
    }
}
