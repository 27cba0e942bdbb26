/*
 * Stateless factory that the download manager calls to build a DpsDownloadRunnable for a
 * destination file it is not yet tracking, passing itself as the owner.
 */
package wsk.key.p12.downloadmanager;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;

@Singleton
public class DpsDownloadRunnableFactory
{
    @Inject
    public DpsDownloadRunnableFactory()
    {
    }

    /**
     * Returns a new instance on every call; whether a destination shares a runnable is decided by
     * the caller's map, not here.
     */
    public DpsDownloadRunnable createRunnable(
    		DpsDownloadManager downloadManager, 
    		URL fromFile, File tempFile, File toFile, String md5, List<NameValuePair> headers)
    {
        return new DpsDownloadRunnable(downloadManager, fromFile, tempFile, toFile, md5, headers);
    }
}
