/*
 * Runs single downloads through the app's download manager against a local stub server and checks
 * the task's MD5 check and its resumption of a partial temp file. Each download is started with a
 * callback that releases the task and passes its end status and error through a blocking queue to
 * the test thread, which waits up to 20 seconds. One test covers three runs in order: a wrong
 * digest, the right digest, and a temp file already holding half the bytes.
 */
package wsk.key.p12.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wsk.key.p12.AppTestSupport;
import wsk.key.p12.MainApplication;
import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.downloadmanager.DpsDownloadManager;
import wsk.key.p12.downloadmanager.DpsDownloadTask;
import wsk.key.p12.downloadmanager.DpsDownloadTaskStatus;
import wsk.key.p12.downloadmanager.IDpsDownloadTaskResponse;
import wsk.key.p12.operation.exceptions.DistributionException;

/** Job 18: the download task checks the md5 and resumes a partial download with Range. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    private static final String SOURCE = "publication/localpub/article/welcome/index.html";

    /**
     * A class rule, so one stub server serves every test in the class; its port is read in setUp
     * to build the url.
     */
    @ClassRule public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();
    // not the app's cache folder: the first start's clean-up empties that in the background
    @Rule public final TemporaryFolder _folder = new TemporaryFolder();

    private DpsDownloadManager _downloadManager;
    private URL _url;
    private byte[] _served;
    private File _dir;

    @Before
    public void setUp() throws Exception {
        int port = SERVER.server.getAddress().getPort();
        _downloadManager = MainApplication.getApplication().getApplicationGraph().get(DpsDownloadManager.class);
        // The url path under /delivery/ matches the file read below from stubs/content/delivery,
        // so _served holds exactly the bytes the server returns.
        _url = new URL("http://localhost:" + port + "/delivery/" + SOURCE);
        _served = Files.readAllBytes(Paths.get("stubs/content/delivery/" + SOURCE));
        _dir = _folder.getRoot();
    }

    /** Runs one task to its end as FileListDownloadOperation does (released once done). */
    private Object[] download(File temp, File dest, String md5) throws Exception {
        // onTaskDone runs on a download thread; the queue hands its status and error to the test
        // thread.
        final LinkedBlockingQueue<Object[]> done = new LinkedBlockingQueue<>();
        DpsDownloadTask task = _downloadManager.createDownload(_url, temp, dest, md5, null, new IDpsDownloadTaskResponse() {
            @Override public void onTaskStarted(DpsDownloadTask t) { }
            @Override public void onTaskProgress(DpsDownloadTask t, long received, long total) { }
            @Override public void onTaskDone(DpsDownloadTask t, DpsDownloadTaskStatus status, Throwable throwable) {
                t.release();
                done.add(new Object[] {status, throwable});
            }
        });
        task.start();
        // null from poll means nothing ended within 20 seconds, which the assertion turns into a
        // failure.
        Object[] result = done.poll(20, TimeUnit.SECONDS);
        assertNotNull("download did not end", result);
        return result;
    }

    private static String md5(byte[] data) throws Exception {
        // The digest is Base64 without line breaks, the form the task compares against; a wrong
        // value fails with INVALID_MD5.
        return Base64.encodeToString(MessageDigest.getInstance("MD5").digest(data), Base64.NO_WRAP);
    }

    @Test
    public void downloadTaskChecksMd5AndResumesWithRange() throws Exception {
        File temp = new File(_dir, "tmp/index.html");
        File dest = new File(_dir, "dest/index.html");

        // A wrong md5 fails the task: nothing reaches the destination and the bad data is dropped.
        Object[] result = download(temp, dest, md5("other bytes".getBytes("UTF-8")));
        assertEquals(DpsDownloadTaskStatus.FAILED, result[0]);
        assertEquals(ViewerExceptionCode.INVALID_MD5, ((DistributionException) result[1]).getErrorCode());
        assertFalse(dest.exists());
        assertFalse(temp.exists());

        // Fetched again with the right md5 it succeeds.
        result = download(temp, dest, md5(_served));
        assertEquals(DpsDownloadTaskStatus.SUCCEEDED, result[0]);
        assertArrayEquals(_served, Files.readAllBytes(dest.toPath()));

        // An interrupted download left its first bytes in the temp file; they are kept and only
        // the rest is asked for (Range, answered 206), so the marked prefix stays in the result.
        File dest2 = new File(_dir, "dest2/index.html");
        // Half the served length is kept, for example 500 'X' bytes out of 1000; the 206 answer
        // supplies bytes 500 to 999, so the result is 500 'X' bytes followed by the file's second
        // half.
        int kept = _served.length / 2;
        byte[] marker = new byte[kept];
        Arrays.fill(marker, (byte) 'X');
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), marker);
        // No md5 is given: the spliced result differs from the served file, so the served file's
        // digest could not match it.
        result = download(temp, dest2, null);
        assertEquals(DpsDownloadTaskStatus.SUCCEEDED, result[0]);
        byte[] expected = _served.clone();
        System.arraycopy(marker, 0, expected, 0, kept);
        assertArrayEquals(expected, Files.readAllBytes(dest2.toPath()));
        // After a success the temp file is gone, moved or removed once its bytes reached the
        // destination.
        assertTrue(!temp.exists());
    }
}
