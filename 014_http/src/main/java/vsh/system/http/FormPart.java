/*
 * Reads each part of a multipart request into a FormPart, holding its bytes in memory until a size
 * threshold is reached and then moving them to a disk file. parseMultiPartRequest drives the
 * process: it walks the upload items and builds one FormPart per item, and each constructor reads
 * its whole part while enforcing the file-count, size and time limits in FileUploadContext. If any
 * part fails, every part built so far is disposed, and the upload observer is cleared whether
 * parsing succeeds or not. The getters read from whichever buffer holds the data, and dispose
 * releases both buffers.
 */
package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IContentType;
import fr.alnetix.jalvelix.api.http.IFormPart;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.InvalidFileNameException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;

/**
 * Implementation for form parts useful for {@code multipart/form-data} requests.<br>
 * <p>
 * Instances of this class are created while parsing a {@code multipart/*} HTTP request. These objects can never be
 * instantiated directly.
 */
public final class FormPart
	implements IFormPart
{
	/**
	 * In this class it only sets the starting capacity when getBytes loads a disk-backed part into
	 * memory; the switch to disk uses the threshold from the context.
	 */
	static final int DEFAULT_DISK_CACHE_THRESHOLD = 256 * 1024;

	/**
	 * Size of each chunk read from the part stream, and the starting capacity of the memory
	 * buffer.
	 */
	static final int READ_BUFFER_SIZE = 4096;

	private final String _fieldName;

	private final String _fileName;

	private final boolean _isFormField;

	private final HttpServiceCall _call;

	private final IContentType _contentType;

	/**
	 * Set only once a part reaches the disk threshold, and cleared by dispose; while it is
	 * non-null, getSize reports this file's length.
	 */
	private File _diskBuffer;

	/**
	 * Filled by the no-argument getString on its first call; getString(Charset) neither reads nor
	 * fills it.
	 */
	private String _cachedText;

	/**
	 * Non-null only for a part that stayed in memory, because after a switch to disk the target is
	 * a file stream and the finally block leaves this field null.
	 */
	private ByteArrayOutputStream _cachedData;

	private FormPart(
		FileUploadContext ctx,
		FileItemStream item
	)
		throws IOException
	{
		assert (ctx != null) : "required ctx:FileUploadContext";
		assert (item != null) : "required item:FileItemStream";
		HttpServiceCall call = ctx.getCall();
		_call = call;
		HttpService httpService = _call.getHttpService();
		Logger log = httpService.getLogger();
		_fieldName = item.getFieldName();
		_isFormField = item.isFormField();
		// Form fields have no file name, so a null _fileName marks a field in later log and error
		// messages.
		_fileName = (_isFormField ? null : extractFileName(item));
		_cachedText = null;
		_cachedData = null;
		if (log.isTraceEnabled())
		{
			log.trace(String.format(
				"Processing %s part: %s (filename: %s).",
				(_isFormField ? "field" : "file"),
				_fieldName,
				_fileName));
		}
		//
		// check number of files:
		//
		if ((!ctx.isAllowingMoreFiles()) && !_isFormField)
		{
			// A file part that arrives after the file limit is rejected before any of its bytes
			// are read; the 413 response is sent only when the context asks for HTTP errors.
			if (ctx.isUsingHttpErrors())
			{
				call.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
			}
			//
			// (too many files)
			//
			throw new HttpUploadQuantityLimitException(_fileName, ctx);
		}
		//
		// assign content type:
		//
		IContentType objContentType = null;
		String strContentType = item.getContentType();

		if (strContentType != null)
		{
			try
			{
				// A content type that fails to parse is logged and left null, so the defaults
				// below apply.
				objContentType = call.createContentType(strContentType);
			}
			catch (RuntimeException e)
			{
				//
				// (fall back using default content type later)
				//
				if (log.isTraceEnabled())
				{
					log.trace(String.format(
						"Failed to parse content type: \"%s\" due to: %s",
						strContentType,
						e));
				}
			}
		}
		//
		// (fall back on default content type)
		//
		if (objContentType == null)
		{
			// Defaults: a field becomes text in the request charset, or in the default charset if
			// the request has none; a file becomes generic data.
			if (_isFormField)
			{
				Charset charset = call.getRequestCharset();

				if (charset == null)
				{
					charset = HttpServiceCall.DEFAULT_REQUEST_CHARSET;
				}
				objContentType = call.createContentType(HttpServiceCall.TEXT_MEDIA_TYPE, charset.name());
			}
			else
			{
				objContentType = call.createContentType(HttpServiceCall.DATA_MEDIA_TYPE);
			}
		}
		_contentType = objContentType;
		if (log.isTraceEnabled())
		{
			log.trace(String.format("Using content type \"%s\" for part.", objContentType));
		}
		//
		// perform stream reading operation and provide data:
		//
		FileUploadObserver observer = FileUploadObserver.getObserver();
		long diskCacheThreshold = ctx.getDiskCacheThreshold();
		InputStream source = null;
		OutputStream target = null;
		byte[] buffer = new byte[READ_BUFFER_SIZE];
		boolean completed = false;

		try
		{
			source = item.openStream();
			target = new ByteArrayOutputStream(buffer.length);

			long total = 0L;
			int count;

			while ((count = source.read(buffer)) != -1)
			{
				// Stopping the service mid-upload aborts the read and discards any bytes held in
				// memory.
				if (!httpService.isStarted())
				{
					maybeReset(target);
					throw new HttpUploadException("HTTP service unavailable: " + httpService);
				}
				target.write(buffer, 0, count);
				total += count;

				if (observer != null)
				{
					observer.dataRead(total, ctx.getElapsedTime(), _fileName);
				}
				//
				// check upload constraints:
				//
				if (ctx.isFileSizeConstraintExceeded(total))
				{
					// Limits are checked after each chunk is counted, so the total given to the
					// exception includes the chunk that crossed the limit.
					maybeReset(target);
					HttpServiceCall.close(source);
					if (ctx.isUsingHttpErrors())
					{
						//
						// (upload size constraint violation)
						//
						call.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
					}
					//
					// (file was too large)
					//
					throw new HttpUploadSizeLimitException(_fileName, ctx, total);
				}
				if (ctx.isTimeConstraintExceeded())
				{
					// A 408 response is sent only when HTTP errors are enabled; the exception is
					// thrown either way.
					maybeReset(target);
					HttpServiceCall.close(source);
					if (ctx.isUsingHttpErrors())
					{
						//
						// (upload time constraint violation)
						//
						call.sendError(HttpServletResponse.SC_REQUEST_TIMEOUT);
					}
					//
					// (upload took too long)
					//
					throw new HttpUploadTimeLimitException(_fileName, ctx, total);
				}
				//
				// switch buffer from memory to disk:
				//
				if ((total >= diskCacheThreshold) && (target instanceof ByteArrayOutputStream))
				{
					// This branch runs at most once, because target becomes a file stream below.
					// For example, with a 256 KiB threshold and full 4096-byte chunks, the switch
					// happens after the 64th chunk, at 262144 bytes.
					String diskBufferFileName = UUID.randomUUID().toString();
					ByteArrayOutputStream baos = ((ByteArrayOutputStream)target);
					_diskBuffer = httpService.getServiceBundleContext().getDataFile(diskBufferFileName);
					assert (_diskBuffer != null) : "expecting datafile support from OSGi framework!";

					if (_diskBuffer == null)
					{
						// Used when the bundle context gives no data file.
						_diskBuffer = new File(System.getProperty("java.io.tmpdir"), diskBufferFileName);
					}
					if (log.isTraceEnabled())
					{
						log.trace(String.format(
							"Switching from memory buffer to disk buffer for part (reached threshold of %d byte(s)): %s",
							diskCacheThreshold,
							_diskBuffer));
					}

					FileOutputStream fos = new FileOutputStream(_diskBuffer);

					// The bytes collected so far go to the file, then the memory buffer is
					// emptied, and later chunks are written straight to the file.
					baos.writeTo(fos);
					baos.reset();
					fos.flush();

					long sizeOnDisk = _diskBuffer.length();
					assert (total == sizeOnDisk) : "failed to dump memory buffer to disk: expected "
						+ total
						+ " byte(s), but size was "
						+ sizeOnDisk;
					target = fos;
				}
			}

			if (log.isTraceEnabled())
			{
				log.trace(String.format(
					"Read part \"%s\" (size: %d byte(s)), using %s buffer.",
					(_fileName != null ? _fileName : _fieldName),
					total,
					(_diskBuffer != null ? _diskBuffer.getAbsolutePath() + " file" : "memory")));
			}
			// Set only when the loop ends normally; the finally block uses it to decide whether to
			// delete a partial disk file.
			completed = true;
		}
		finally
		{
			// A part still held in memory keeps its stream as _cachedData, even after a failure,
			// where it was already reset. A disk-backed part has its file stream closed, and its
			// file removed if reading did not finish.
			if (target instanceof ByteArrayOutputStream)
			{
				_cachedData = (ByteArrayOutputStream)target;
			}
			else
			{
				HttpServiceCall.close(target);
			}
			HttpServiceCall.close(source);
			// A partial disk file is deleted on failure; a memory-held part is kept, but was
			// already emptied by maybeReset.
			if (!completed && (_diskBuffer != null))
			{
				dispose();
			}
		}
	}

	@Override
	public String toString()
	{
		try
		{
			// For a field, getString decodes the data and caches the text; for a file, only the
			// size is shown. Any runtime failure falls back to the default toString.
			return _isFormField
				? String.format(Locale.ROOT, "IFormPart[fieldName:=\"%s\";value:=\"%s\"]", _fieldName, getString())
				: String.format(
					Locale.ROOT,
					"IFormPart[fieldName:=\"%s\";fileName:=\"%s\";fileSize:=%d]",
					_fieldName,
					_fileName,
					getSize());
		}
		catch (RuntimeException e)
		{
			return super.toString();
		}
	}

	/**
	 * Keeps only the text after the last backslash, then after the last slash, and applies NFKC
	 * normalization. For example, "C:\docs\a.txt" becomes "a.txt", and a name ending in a
	 * separator, such as "dir/", becomes empty and so turns into "unnamed-file".
	 */
	static String extractFileName(FileItemStream item)
	{
		String name;

		try
		{
			name = item.getName();

			if (name != null)
			{
				int index;
				//
				// get rid of backslash characters (e.g. Windows)
				//
				if ((index = name.lastIndexOf('\\')) >= 0)
				{
					name = ((index < (name.length() - 1)) ? name.substring((index + 1)) : "");
				}
				//
				// get rid of slash characters (e.g. Linux)
				//
				if ((index = name.lastIndexOf('/')) >= 0)
				{
					name = ((index < (name.length() - 1)) ? name.substring((index + 1)) : "");
				}
				//
				// normalize string (e.g. on Mac):
				//
				name = Normalizer.normalize(name, Normalizer.Form.NFKC);
			}
		}
		catch (InvalidFileNameException e)
		{
			// getName can throw this for a rejected name; a fixed placeholder is used instead.
			name = "invalid-file-name";
		}

		return ((name != null) && (name.length() > 0)) ? name : "unnamed-file";
	}

	/**
	 * Only memory buffers are emptied; a file stream is left for the finally block to close.
	 */
	private static void maybeReset(OutputStream stream)
	{
		if (stream instanceof ByteArrayOutputStream)
		{
			((ByteArrayOutputStream)stream).reset();
		}
	}

	/**
	 * Both fields are nulled, so a second call finds nothing to release.
	 */
	void dispose()
	{
		Logger log = _call.getHttpService().getLogger();
		//
		// memory buffer:
		//
		ByteArrayOutputStream dataCache = _cachedData;
		if (dataCache != null)
		{
			dataCache.reset();
			_cachedData = null;
			if (log.isTraceEnabled())
			{
				log.trace("Disposed of memory buffer for form part.");
			}
		}
		//
		// disk buffer:
		//
		File fileCache = _diskBuffer;
		if (fileCache != null)
		{
			// A missing file also takes the warning branch, since isFile is false.
			if (fileCache.isFile() && fileCache.delete())
			{
				if (log.isTraceEnabled())
				{
					log.trace("Disposed of disk buffer for form part: " + fileCache.getName());
				}
			}
			else
			{
				//
				// (failed to delete file)
				//
				log.warn("Failed to dispose of disk buffer for form part: " + fileCache.getName());
			}
			_diskBuffer = null;
		}
	}

	//
	// IFormPart:
	//
	@Override
	public boolean isFormField()
	{
		return _isFormField;
	}

	@Override
	public String getFieldName()
	{
		return _fieldName;
	}

	public String getFileName()
	{
		return _fileName;
	}

	@Override
	public String getString()
	{
		if (_cachedText != null)
		{
			return _cachedText;
		}
		// Charset order: the part's content type, then the request charset, then the default.
		Charset charset = _contentType.getCharset();

		if (charset == null)
		{
			charset = _call.getRequestCharset();
		}
		String text = getString(((charset != null) ? charset : HttpServiceCall.DEFAULT_REQUEST_CHARSET));

		_cachedText = text;
		return text;
	}

	public String getString(Charset encoding)
	{
		if (encoding == null)
		{
			throw new IllegalArgumentException("Charset encoding must not be null.");
		}
		Logger log = _call.getHttpService().getLogger();
		// The byte size, cast to int, is only a capacity hint for the builder.
		StringBuilder builder = new StringBuilder((int)getSize());
		BufferedReader reader = null;

		try
		{
			reader = new BufferedReader(new InputStreamReader(getInputStream(), encoding));
			String line;
			boolean first = true;

			// readLine drops the line terminators and lines are rejoined with '\n', so "a\r\nb\n"
			// becomes "a\nb": CRLF becomes LF and a trailing newline is lost.
			while ((line = reader.readLine()) != null)
			{
				if (!first)
				{
					builder.append('\n');
				}
				first = false;
				builder.append(line);
			}
		}
		catch (IOException e)
		{
			// The error is logged rather than thrown, so any text read before the failure is
			// returned. A disposed part makes getInputStream throw FileNotFoundException here,
			// which gives an empty string.
			log.warn(
				String.format(
					"Failed to convert %s \"%s\" to string, due to %s.",
					(_fileName != null ? "file" : "field"),
					(_fileName != null ? _fileName : _fieldName),
					e),
				e);
		}
		finally
		{
			HttpServiceCall.close(reader);
		}
		return builder.toString();
	}

	public IContentType getContentType()
	{
		return _contentType;
	}

	@Override
	public long getSize()
	{
		// The disk file is checked first; a disposed part reports 0.
		File file = _diskBuffer;

		if (file != null)
		{
			return file.length();
		}
		ByteArrayOutputStream data = _cachedData;

		if (data != null)
		{
			return data.size();
		}
		return 0L;
	}

	public byte[] getBytes()
		throws IOException
	{
		// Memory is checked first; a disk file is read fully into a new array; null when neither
		// buffer exists.
		ByteArrayOutputStream data = _cachedData;

		if (data != null)
		{
			return data.toByteArray();
		}
		File file = _diskBuffer;
		if ((file != null) && file.isFile())
		{
			data = new ByteArrayOutputStream(DEFAULT_DISK_CACHE_THRESHOLD);
			byte[] buffer = new byte[1024];
			FileInputStream fis = null;

			try
			{
				fis = new FileInputStream(file);
				int count;

				while ((count = fis.read(buffer)) != -1)
				{
					data.write(buffer, 0, count);
				}
			}
			finally
			{
				HttpServiceCall.close(fis);
			}
			assert (data.size() == file.length()) : "expected same size for memory buffer for file "
				+ file.getAbsolutePath();
			return data.toByteArray();
		}
		return null;
	}

	public InputStream getInputStream()
		throws IOException
	{
		ByteArrayOutputStream data = _cachedData;

		if (data != null)
		{
			// Each call returns a separate in-memory copy of the data.
			return new ByteArrayInputStream(data.toByteArray());
		}
		File file = _diskBuffer;
		if ((file != null) && file.isFile())
		{
			// The caller owns this stream and must close it.
			return new FileInputStream(file);
		}
		throw new FileNotFoundException("Cannot provide data for "
			+ ((_fileName != null) ? ("file: " + _fileName) : ("field: " + _fieldName)));
	}

	static List<IFormPart> parseMultiPartRequest(FileUploadContext ctx)
		throws IOException
	{
		HttpServletRequest request = ctx.getCall().getServletRequest();
		// The streaming item iterator hands over parts in request order, and each one must be
		// fully read before the next.
		ServletFileUpload upload = new ServletFileUpload();
		List<IFormPart> list = new ArrayList<IFormPart>(8);
		boolean disposeRequired = true;

		try
		{
			FileItemIterator it = upload.getItemIterator(request);

			while (it.hasNext())
			{

				// The constructor reads the whole part, so fileUploaded counts only file parts
				// that finished reading.
				FormPart item = new FormPart(ctx, it.next());
				list.add(item);
				if (!item.isFormField())
				{
					ctx.fileUploaded();
				}
			}
			// Reached only when every part was read; otherwise the finally block disposes all
			// parts built so far.
			disposeRequired = false;
		}
		catch (FileUploadException e)
		{
			throw new HttpUploadException("Upload processing error: " + e.getMessage(), e);
		}
		finally
		{
			if (disposeRequired)
			{
				for (IFormPart item : list)
				{
					try
					{
						((FormPart)item).dispose();
					}
					catch (RuntimeException e)
					{
						// ignore...
					}
				}
			}
			// Cleared on every exit, whether parsing succeeded or failed.
			FileUploadObserver.setObserver(null);
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * True from the switch to disk until dispose.
	 */
	boolean isUsingDiskCache()
	{
		return (_diskBuffer != null);
	}
}
