package fr.alnetix.jalvelix.api.http;

/**
 * Constraints for forms.
 * 
 */
public interface IFormConstraints {

	/**
	 * This context's HTTP error mode status.
	 * 
	 * @return {@code true} if the HTTP error mode is enabled, {@code false}
	 *         if not.
	 */
	boolean isHttpErrorModeEnabled();

	/**
	 * Set the HTTP error mode status.
	 * 
	 * @param httpErrorModeEnabled
	 *            {@code true} to activate the HTTP error mode, {@code false}
	 *            to disable it.
	 */
	void setHttpErrorModeEnabled(boolean httpErrorModeEnabled);

	/**
	 * The amount of time the server will wait for an uploaded file to finish.
	 * 
	 * @see #setFileUploadTimeLimit(long)
	 */
	long getFileUploadTimeLimit();

	/**
	 * The amount of time the server will wait for an uploaded file to finish.
	 * 
	 * @param timeLimit
	 */
	void setFileUploadTimeLimit(long timeLimit);

	/**
	 * The maximum number of files a request form can have.
	 * 
	 * @see #setFileUploadQuantityLimit(int)
	 */
	int getFileUploadQuantityLimit();

	/**
	 * The maximum number of files a request form can have.
	 * 
	 * @param filesQuantity
	 */
	void setFileUploadQuantityLimit(int filesQuantity);

	/**
	 * The maximum size of a form's uploaded files.
	 */
	long getFileUploadSizeLimit();

	/**
	 * The maximum size of a form's uploaded files.
	 * 
	 * @param filesSize
	 */
	void setFileUploadSizeLimit(long filesSize);

}
