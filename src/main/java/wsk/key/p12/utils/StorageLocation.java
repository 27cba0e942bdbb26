/*
 * Describes one directory the app can store into and reports its size, its free space and whether
 * it can be written now. StorageUtils uses the volume id and the internal flag to find a location
 * again.
 */
package wsk.key.p12.utils;

import android.os.Environment;

import java.io.File;

/**
 * A place where content can be stored: the device's own storage or a removable volume.
 */
public class StorageLocation {

	private final File _directory;
	private final String _volumeId;
	private final boolean _isInternal;

	/**
	 * @param directory the app's directory on the volume
	 * @param volumeId  the volume's id; null for the device's own storage
	 */
	public StorageLocation(File directory, String volumeId, boolean isInternal) {
		_directory = directory;
		_volumeId = volumeId;
		_isInternal = isInternal;
	}

	public boolean isInternal() {
		return _isInternal;
	}

	/**
	 * @return the volume's id, or null for the device's own storage
	 */
	public String getVolumeId() {
		return _volumeId;
	}

	public long getTotalBytes() {
		return _directory.getTotalSpace();
	}

	/**
	 * getUsableSpace counts only the bytes this app can use, which may be fewer than the volume's
	 * free space.
	 */
	public long getFreeBytes() {
		return _directory.getUsableSpace();
	}

	/**
	 * @return true when the volume is mounted writable and the app's directory can be written
	 */
	public boolean canWrite() {
		// A removable volume must report MEDIA_MOUNTED; a read-only mount reports a different
		// state and fails here.
		if (!_isInternal && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(_directory))) {
			return false;
		}
		// mkdirs creates a missing directory, so calling canWrite can leave an empty directory
		// behind.
		return (_directory.exists() || _directory.mkdirs()) && _directory.canWrite();
	}
}
