/*
 * Mutable set of limits for multipart file uploads, which FileUploadContext copies once per call:
 * time, total size, file count, disk cache threshold, and whether limits are reported as HTTP
 * errors. Setters clamp negative limits to zero, except the disk cache threshold, which rejects
 * them.
 */
package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IFormConstraints;

public final class FileUploadConstraints
implements IFormConstraints {
	

	/**
	 * A 16 MB upload/attachment size limit.
	 * 
	 * @see {@link #setFileUploadSizeLimit(long)}
	 * 
	 */
	public static final long DEFAULT_LIMIT_SIZE = 16L * 1024L * 1024L;

	/**
	 * A 16 file upload/attachments limit.
	 * 
	 * @see {@link #setFileUploadQuantityLimit(int)}
	 * 
	 */
	public static final int DEFAULT_LIMIT_QUANTITY = 16;
	

	private boolean _useHttpErrors;

	private long _timeLimit;
	private long _sizeLimit;
	private int _quantityLimit;
	private long _diskCacheThreshold;


	FileUploadConstraints() {
		_useHttpErrors = true;
		// A time limit of zero means no time limit, because FileUploadContext then uses
		// Long.MAX_VALUE as its deadline.
		_timeLimit = 0L;
		_sizeLimit = DEFAULT_LIMIT_SIZE;
		_quantityLimit = DEFAULT_LIMIT_QUANTITY;
		// The default threshold is 256 KB, i.e. 262144 bytes.
		_diskCacheThreshold = 256L * 1024L;

	}

	public boolean isHttpErrorModeEnabled() {
		
		return _useHttpErrors;
	}

	public void setHttpErrorModeEnabled(boolean useHttpErrors) {
		
		_useHttpErrors = useHttpErrors;
	}

	public long getDiskCacheThreshold() {
		
		return _diskCacheThreshold;
	}

	public void setDiskCacheThreshold(long thresholdAsBytes) {
		if (thresholdAsBytes < 0L)
			throw new IllegalArgumentException("Disk cache threshold must be >= 0, attempt to set as: "+thresholdAsBytes);
		
		_diskCacheThreshold = thresholdAsBytes;
	}

	public long getFileUploadTimeLimit() {
		
		return _timeLimit;
	}

	public void setFileUploadTimeLimit(long timeLimitInMS) {
		
		_timeLimit = Math.max(0,timeLimitInMS);
	}

	public int getFileUploadQuantityLimit() {
		
		return _quantityLimit;
	}

	public void setFileUploadQuantityLimit(int quantityLimit) {
		
		// Zero here does not lift the limit: FileUploadContext.isAllowingMoreFiles returns false
		// whenever the quantity limit is 0, whereas a zero size or time limit disables that check.
		_quantityLimit = Math.max(0,quantityLimit);
	}

	public long getFileUploadSizeLimit() {
		
		return _sizeLimit;
	}

	public void setFileUploadSizeLimit(long sizeLimitAsBytes) {
		
		_sizeLimit = Math.max(0,sizeLimitAsBytes);
	}

	/*
	 * Object
	 */
	
	public String toString() {
		
		return String.format("IFormConstraints[timeLimit:=%dms;sizeLimit:=%d;quantityLimit:=%d]",
				_timeLimit,
				_sizeLimit,
				_quantityLimit);
	}

}
