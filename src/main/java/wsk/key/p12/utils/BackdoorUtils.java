/*
 * Reads key=value lines from a text file on external storage into an in-memory map, at most once
 * per instance. loadBackdoorFile is synchronized and guarded by an AtomicBoolean, so repeated or
 * concurrent calls load the file only once. The two private helpers split each line at its first
 * equals sign.
 */
package wsk.key.p12.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * Backdoor key-value pair settings loaded once from an external file
 */
@Singleton
public class BackdoorUtils {
    
	/**
	 * Built once, when the class loads, from the root of external storage.
	 */
	private final static String BACKDOOR_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "jupiterBackdoor.txt";
	private Map<String, String> _settings;
	private AtomicBoolean _isLoaded;
	

	@Inject
	public BackdoorUtils() {
		_settings = new HashMap<String, String>();
		_isLoaded = new AtomicBoolean(false);
	}
	
	public synchronized void loadBackdoorFile() {
		// The flag is set before reading, so a missing or unreadable file is never retried; every
		// later call returns at once.
		if (_isLoaded.compareAndSet(false, true)) {
			try {
				File backdoorFile = new File(BACKDOOR_FILE_PATH);
				if (backdoorFile.exists()) {
					FileReader filereader = new FileReader(backdoorFile);
					BufferedReader br = new BufferedReader(filereader);
					try {
					    String line = br.readLine();
					    while (line != null) {
					    	String key = getKeyFromLineEntry(line);
					    	String value = getValueFromLineEntry(line);
					    	if (key != null && value != null) {
					    		// Keys are lower-cased but values are not, so the line "Foo = Bar"
					    		// is stored as foo mapped to Bar. If a key repeats, the later
					    		// line's value wins. Lines without an equals sign are skipped.
					    		_settings.put(key.toLowerCase(), value);
					        	DpsLog.d(DpsLogCategory.BACKDOOR, key + " : " + value);					    		
					    	}
					    	line = br.readLine();
					    }
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						br.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private String getKeyFromLineEntry(String input) {
		int delimeterIndex = input.indexOf("=");
		// Splits at the first equals sign, so "a=b=c" gives the key a; surrounding spaces are
		// trimmed.
		return (delimeterIndex > -1) ? input.substring(0, delimeterIndex).trim() : null;
	}

	private String getValueFromLineEntry(String input) {
		int delimeterIndex = input.indexOf("=");
		// Takes everything after the first equals sign, so "a=b=c" gives the value b=c.
		return (delimeterIndex > -1 && delimeterIndex < input.length()) ? input.substring(delimeterIndex + 1).trim() : null;
	}
	
	
}
