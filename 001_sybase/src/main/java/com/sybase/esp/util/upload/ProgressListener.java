package com.sybase.esp.util.upload;

/**
 * A ProgressListener is registered with the Uploader and is called by the Uploader
 * at a regular interval during the uploading process. The user can provide an
 * implementation of ProgressListener in order to do something asynchronously with
 * progress during uploading.
 *
 */
public interface ProgressListener {
	/**
	 * Method variant for use when registered for number of records
	 * @param curRecords total records processed from the start of the upload
	 */
	public void records(long curRecords);

	/**
	 * Method variant for use when registered for bytes sent
	 * @param bytes total bytes sent at this time
	 */
	public void bytes(long bytes);

	/**
	 * Notification of an upload error
	 * @param row the 1-based logical row number
	 * @param ex the exception being thrown
	 */
	public void error(long row, Exception ex);
}
