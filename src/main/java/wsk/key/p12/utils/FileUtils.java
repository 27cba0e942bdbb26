package wsk.key.p12.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.Normalizer.Form;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * FileUtils is a wrapper class to encapsulate File objects.
 * 
 * Provides singleton functions safe to use anywhere
 */
@Singleton
public class FileUtils
{
    
    /**
     * Has no instance fields, so every instance behaves the same.
     */
    @Inject
    public FileUtils()
    {
    }
    
    // Order matters: NFD is tried before NFC.
    private static final Form[] UNICODE_NORMALIZATION_FORMS = {Form.NFD, Form.NFC};
    
    //@formatter:off
    private static final String[] FILE_SIZE_UNITS = {MainApplication.getResourceString(R.string.bytes),
                                                            MainApplication.getResourceString(R.string.kilobytes),
                                                            MainApplication.getResourceString(R.string.megabytes),
                                                            MainApplication.getResourceString(R.string.gigabytes),
                                                            MainApplication.getResourceString(R.string.terabytes) };
    //@formatter:on
    
    /**
     * Recursively delete everything contained in the given file. This means that if the file is a directory, its files
     * and subdirectories are deleted; if it is a simple file, the file is deleted; if it doesn't exist, nothing is
     * done.
     * 
     * @param file the fill to be deleted
     * @param exceptThis if not null, only files accepted by this filter are deleted. Existing folders will not be wiped
     *            from disk in that case, but may have files contained within them deleted.
     * @return how many bytes were deleted, possibly 0.
     */
    public long recursiveDelete(File file, FileFilter exceptThis)
    {
        long bytesDeleted = 0;
        // Null is rejected up front rather than being treated as nothing to delete.
        if (file == null)
        {
            throw new NullPointerException();
        }
        try
        {
            if (file.isDirectory())
            {
                // listFiles returns null on an I/O error; such a directory contributes no children
                // but is still deleted when there is no filter.
                File[] files = file.listFiles();
                if (files != null)
                {
                    // Recursive call upon children of the current file. For files, it will be deleted.
                    for (File child : files)
                    {
                        // isInterrupted does not clear the flag, so once one level stops, each
                        // enclosing level throws on its next child and the whole walk unwinds. A
                        // directory whose walk was interrupted is not deleted.
                        if (Thread.currentThread().isInterrupted())
                        {
                            throw new InterruptedException("recursiveDelete is interrupted");
                        }
                        
                        bytesDeleted += recursiveDelete(child, exceptThis);
                    }
                }
                
                // With a filter, directories themselves are never removed; only the accepted files
                // inside them are.
                if (exceptThis == null)
                {
                    deleteFile(file);
                }
            }
            else if (exceptThis == null || exceptThis.accept(file))
            {
                // The size is read before deletion because a file that no longer exists reports
                // length 0.
                bytesDeleted += file.length();
                if (!deleteFile(file))
                {
                    bytesDeleted -= file.length();
                }
            }
        }
        catch (InterruptedException e)
        {
            // Rethrow is not possible here
        }
        
        return bytesDeleted;
    }
    
    /**
     * Deletes a File object. It does the following steps. 1. Rename the file to some other name which it won't be
     * confused 2. Delete the renamed file.
     * 
     * @param file The file handle to be deleted.
     * @return Returns true if the file is deleted, otherwise returns false.
     */
    boolean deleteFile(File file)
    {
        boolean ret = false;
        if (file != null)
        {
            // Rename the file first and delete the renamed one
            File renameFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
            // Renaming first frees the original path at once; if the rename fails, nothing is
            // deleted and false is returned. The new name is the absolute path followed by the
            // current millisecond count.
            if (file.renameTo(renameFile))
            {
                ret = renameFile.delete();
            }
        }
        
        return ret;
    }
    
    /**
     * Create a file object
     * 
     * @param pathname pathname to the file
     * @return a file object to the specified pathname
     */
    public File createFile(String pathname)
    {
        return new File(pathname);
    }
    
    /**
     * Create a file object
     * 
     * @param root the root file
     * @param file file filename with respect to the root file
     * @return a file object to the specified pathname
     */
    public File createFile(File root, String file)
    {
        return new File(root, file);
    }
    
    /**
     * Creates a File by extending the path of an existing File.
     * 
     * @param root File to extend.
     * @param path A relative path to append to file.
     * @return A File whose path is the path File's path appended with path.
     */
    public File appendPathToFile(File root, String path)
    {
        // Uses the absolute path, so a relative root is first resolved against the working
        // directory.
        return createFile(root.getAbsolutePath() + File.separatorChar + path);
    }
    
    /**
     * Checks if the path exists in the directory
     * 
     * @param pathname pathname to the file
     * @return true if the file exists, false if not
     */
    public boolean pathExists(String pathname)
    {
        return new File(pathname).exists();
    }
    
    /**
     * @param path string to normalize
     * @return if the original path is a valid path, it will be returned otherwise this will try to return a valid path
     *         by normalizing it in various Unicode formats. If constructed from a non-normalized path and a normalized
     *         path doesn't exist, then it will return the original constructor argument.
     */
    public String normalizeUnicodeInFilePath(String path)
    {
        String ret = path;
        // The path as given is preferred; normalization is tried only when that path does not
        // exist.
        if (!pathExists(path))
        {
            for (Form form : UNICODE_NORMALIZATION_FORMS)
            {
                // A path already in this form would normalize to the same string, so that form is
                // skipped. The first form whose result exists wins; if none exists, the original
                // path is returned unchanged.
                if (!Normalizer.isNormalized(path, form))
                {
                    String curPath = Normalizer.normalize(path, form);
                    if (pathExists(curPath))
                    {
                        ret = curPath;
                        break;
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Gets the size in bytes of a directory
     * 
     * @param directory file handler for a directory
     * @return the summed length of all files in the passed in directory and its subdirectories
     */
    public long getDirectorySize(File directory)
    {
        long length = 0;
        // A missing directory, or one whose listing fails, has size 0.
        if (directory.exists())
        {
            // Recursively check for folders
            File[] files = directory.listFiles();
            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    if (files[i].isDirectory())
                    {
                        length += getDirectorySize(files[i]);
                    }
                    else
                    {
                        length += files[i].length();
                    }
                }
            }
        }
        
        return length;
    }
    
    /**
     * Given a size in bytes, return a string representing a value and unit suitable to describe the size in the UI. For
     * example, the value 4412 would return the value "4.3" with the kilobyte unit.
     * 
     * @param size the size in bytes
     * @return a pair whose first value is a localized string representing the value, and whose second value is the
     *         localized unit size. In the US English locale, typical units would be B, KB, MB, etc.
     */
    public Pair<String, String> getReadableFileSize(long size)
    {
        Pair<String, String> result;
        // Zero and negative sizes both return "0" with an empty unit.
        if (size <= 0)
        {
            result = new Pair<String, String>("0", "");
        }
        else
        {
            // The whole power of 1024 below the size picks the unit. Example: for 4412 the log
            // ratio is about 1.21, giving index 1, and 4412 / 1024 = 4.308 is shown as "4.3"
            // kilobytes. For 1,536,000 the index is 2, shown as "1.5" megabytes.
            int index = (int) (Math.log10(size) / Math.log10(1024));
            // Shows at most one fraction digit with grouping separators; whole values drop the
            // fraction, so 2048 gives "2".
            DecimalFormat fmt = new DecimalFormat("#,##0.#");
            result =
                new Pair<String, String>(fmt.format(size / Math.pow(1024, index)), FILE_SIZE_UNITS[index]);
        }
        
        return result;
    }
    
    /**
     * Check to see whether we can write to a file directly or if we have to check the environment's storage state.
     * 
     * @param file the file to check for writeability
     * @return true if we can write to the file
     */
    public boolean canWriteCompat(File file)
    {
        boolean result = false;
        if (file != null)
        {
            // Check if the path is on externally mounted storage.
            final String storageState = EnvironmentCompat.getStorageState(file);
            // Mounted storage counts as writable without checking the file itself. Only an unknown
            // state falls back to File.canWrite, and every other state gives false.
            if (Environment.MEDIA_MOUNTED.equals(storageState)
                || (EnvironmentCompat.MEDIA_UNKNOWN.equals(storageState) && file.canWrite()))
            {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Given an initial parent path (or possibly null) and a list of path segments, return a File representing the
     * location on disk specified by the path.
     * 
     * @param current the beginning path, or null
     * @param path the path segment
     * @return a file representing the path
     */
    public File buildPath(File current, String... path)
    {
        // With no segments the start is returned as is, possibly null; a null start makes the
        // first segment the root of the result.
        File result = current;
        for (String i : path)
        {
            if (result == null)
                result = new File(i);
            else
                result = new File(result, i);
        }
        return result;
    }
    
    /**
     * Ensure that the specified directory exists.
     * 
     * @param dir the directory to check
     * @return the directory if it exists or can be created, otherwise null.
     */
    public File ensureDirExists(File dir)
    {
        File result = dir;
        
        if (!dir.exists())
        {
            // mkdirs also returns false when the directory appeared in the meantime, so existence
            // is checked again before giving up.
            if (!dir.mkdirs())
            {
                if (!dir.exists())
                {
                    // Could be race condition, just double check
                    DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", dir);
                    result = null;
                }
            }
        }
        return result;
    }
    
    /**
     * Reads the first line of the file (up until a newline encoded as \n, \r, or \r\n).
     * 
     * @param src file to read from.
     * @param charset expected character encoding of file contents
     * @return at most one line of text (does not include the newline character).
     * @throws IOException if an exception occurs reading from the file
     */
    public String readFirstLine(File src, Charset charset) throws IOException
    {
        return Files.readFirstLine(src, charset);
    }
    
    /**
     * Writes a byte array to a file, will create the destination file if it does not exist.
     * 
     * @param from byte array to write
     * @param to destination file
     * @throws IOException
     */
    public void write(byte[] from, File to) throws IOException
    {
        Files.write(from, to);
    }
    
    /**
     * Sets the last-modified property of a file. This is accomplished by creating a new empty file if the original does
     * not exist, and touching it if it does. Creation of the parent directories of the file is not implemented.
     * 
     * @param file file to touch.
     * @throws IOException
     */
    public void touch(File file) throws IOException
    {
        Files.touch(file);
    }
    
    /**
     * Determine the bytes available on the external storage directory (ie SD card).
     * 
     * @return Bytes available on the external storage directory
     */
    public long getAvailableSpaceOnSdCard()
    {
        File rootDir = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(rootDir.getPath());
        // Counts only the bytes available to the app; convertIOException compares this value
        // against its free-space threshold.
        return stat.getAvailableBytes();
    }
    
    /**
     * Copy the file contents from one file to the other
     * 
     * @param src the source file
     * @param dst the destination file
     * @throws IOException
     */
    public void copy(File src, File dst) throws IOException
    {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try
        {
            inChannel = new FileInputStream(src).getChannel();
            // FileOutputStream truncates an existing destination before the copy.
            outChannel = new FileOutputStream(dst).getChannel();
            // Copies from offset 0 for the size the source has at the time of the call.
            long size = inChannel.size();
            long position = 0;
            while (position < size)
            {
                long transferred = inChannel.transferTo(position, size - position, outChannel);
                if (transferred <= 0)
                {
                    break;
                }
                position += transferred;
            }
        }
        finally
        {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
}
