package com.sybase.esp.util.upload;

/**
 * Class for upload errors
 * <p/>
 */
public class UploadException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 unless a constructor sets it; getMessage leaves the row out of the text while it is
	 * -1.
	 */
	long m_location = -1;

	String m_message = null;

	/**
	 * Constructor.
	 * 
	 * @param msg
	 *            context message
	 * @param location
	 *            the logical record number (1 based)
	 * @param cause
	 *            the exception
	 */
	public UploadException(String msg, long location, Throwable cause) {
		super(msg, cause);
		m_message = msg;
		m_location = location;
	}

	/**
	 * Builds the text from the stored message, the row when it is not negative, and the cause's
	 * simple class name and localized message when a cause is set.
	 */
	public String getMessage() {
		StringBuilder builder = new StringBuilder();
		builder.append("Upload error [message='").append(m_message).append('\'');

		if (m_location > -1) {
			builder.append(", row=").append(m_location);
		}
		if (null != getCause()) {
			builder.append(", exception='")
					.append(getCause().getClass().getSimpleName()).append('\'');
			builder.append(", cause='").append(
					getCause().getLocalizedMessage()).append('\'');
		}
		builder.append(']');

		return builder.toString();
	}

}
