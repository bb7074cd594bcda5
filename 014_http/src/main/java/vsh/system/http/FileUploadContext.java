/*
 * Takes a per-call copy of the upload constraints and starts its clock at construction, then
 * answers whether more files, more bytes or more time are allowed. Only the file count changes
 * afterwards, so the parser must call fileUploaded after each file for isAllowingMoreFiles to stay
 * accurate.
 */
package vsh.system.http;

/**
 * Per-call snapshot of the file upload constraints, tracking the elapsed time and the
 * number of uploaded files.
 * 
 */
public class FileUploadContext {

	private final HttpServiceCall _call;

	private final boolean _useHttpErrors;

	private final long _timeLimit;
	private final long _timeThreshold;
	private final long _timeStart;
	private final long _sizeLimit;
	private final int _quantityLimit;

	private int _quantityCount;

	private final long _diskCacheThreshold;
	
	FileUploadContext(HttpServiceCall call) {
		_call = call;
		
		// The call's constraints must be a FileUploadConstraints instance, otherwise this cast
		// throws ClassCastException.
		FileUploadConstraints constraints = (FileUploadConstraints)call.getFileUploadConstraints();

		_useHttpErrors = constraints.isHttpErrorModeEnabled();
		_timeLimit = constraints.getFileUploadTimeLimit();
		_sizeLimit = constraints.getFileUploadSizeLimit();
		_quantityLimit = constraints.getFileUploadQuantityLimit();
		_quantityCount = 0;

		_diskCacheThreshold = constraints.getDiskCacheThreshold();

		_timeStart = System.currentTimeMillis();
		// A 5000 ms limit started at time T gives a deadline of T+5000; a zero limit gives
		// Long.MAX_VALUE, so the time check never trips.
		_timeThreshold = (_timeLimit > 0 ) ? (_timeLimit + _timeStart) : Long.MAX_VALUE;
	}

	HttpServiceCall getCall() {
		
		return _call;
	}
	
	boolean isAllowingMoreFiles() {
		
		return (_quantityLimit > 0) && (_quantityCount < _quantityLimit);
	}
	
	void fileUploaded() {
		
		_quantityCount++;
	}

	boolean isUsingHttpErrors() {
		
		return _useHttpErrors;
	}

	boolean isFileSizeConstraintExceeded(long currentTotalFileSize) {
		
		// The comparison is strictly greater: with the 16 MB default, a total of exactly 16777216
		// bytes still passes.
		return ( _sizeLimit > 0 ) && (currentTotalFileSize > _sizeLimit);
	}

	boolean isTimeConstraintExceeded() {
		
		return System.currentTimeMillis() > _timeThreshold;
	}
	
	long getElapsedTime() {
		
		return System.currentTimeMillis() - _timeStart;
	}
	
	
	long getDiskCacheThreshold() {
		
		return _diskCacheThreshold;
	}

	long getFileUploadTimeLimit() {
		
		return _timeLimit;
	}

	int getFileUploadQuantityLimit() {
		
		return _quantityLimit;
	}

	long getFileUploadSizeLimit() {
		
		return _sizeLimit;
	}
	
	/*
	 * Object
	 */

	public String toString() {
		
		return String.format("FileUploadContext[timeLimit:=%dms;sizeLimit:=%d;quantityLimit:=%d;diskCacheThreshold:=%d]",
				_timeLimit,
				_sizeLimit,
				_quantityLimit,
				_diskCacheThreshold);
	}
}
