package vsh.system.fs;

import fr.alnetix.jalvelix.api.fs.IFileSystemView;
import fr.alnetix.jalvelix.api.fs.IMediaType;
import fr.alnetix.jalvelix.api.fs.IPath;
import fr.alnetix.jalvelix.api.http.IAddress;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IContentType;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.http.IResponseHeaders;
import fr.alnetix.jalvelix.common.CommonIO;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Web server service for internal media assets (images, audio, video, ...).
 */
public final class MediaCallService implements IAddressableService {

    public static final String NOSNIFF = "nosniff";

    /* members */
    private final Supplier<? extends IFileSystemView> _fileSystem;
    private final Supplier<Logger> _logger;
    private final List<String> _path;

    /**
     * Internal Constructor
     *
     * @param fsService fs service
     */
    MediaCallService(final FsService fsService) {
        this(fsService::getMediaFileSystem, fsService::getLogger, "media");
        assert (fsService != null) : "required fsService:FsService";
    }

    /**
     * Serves the files of another file system, the same way, below the given folder.
     *
     * @param fileSystem the file system, asked for on each call
     * @param logger the logger, asked for on each call
     * @param folder the address's folder, e.g. "media"
     */
    public MediaCallService(final Supplier<? extends IFileSystemView> fileSystem, final Supplier<Logger> logger,
        final String folder) {
        this._fileSystem = fileSystem;
        this._logger = logger;
        this._path = Collections.unmodifiableList(Arrays.asList(folder));
    }

    /**
     * Get the IAddressableService's Address Space.
     *
     * @return Address Space suitable for a http servlet registration system
     */
    @Override
    public String getAddressSpace() {
        // Each folder is URI-encoded and followed by a slash, then "*" matches everything below
        // it.
        final StringBuilder addrSpace = new StringBuilder(8).append('/');
        for (final String folder : _path) {
            addrSpace.append(CommonIO.uriPathEncode(folder));
            addrSpace.append('/');
        }
        return addrSpace.append('*').toString();
    }

    /**
     * Handles the given HTTP/1.1 service call.
     * <p/>
     * Handles the service's HTTP request contained in data structures of <code>call</code> and
     * fills it's response data structure in order to sends the result to the end user that
     * requested such service.
     *
     * @param call not <code>null</code> communication bridge with end user
     * @throws IOException see {@link IHttpServiceCall#sendData(InputStream)} or
     * {@link IHttpServiceCall#sendData(File)}
     */
    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {
        // Only GET and HEAD go on; for any other method this returns without writing anything
        // further.
        CALL_METHOD:
            {
                if (call.allowMethods(IHttpServiceCall.HTTP_METHOD_GET,
                    IHttpServiceCall.HTTP_METHOD_HEAD)) {
                    break CALL_METHOD;
                }
                return;
            }

        final Logger log = this._logger.get();
        final boolean traceEnabled = log.isTraceEnabled();

        // Resolve the media file system
        final IFileSystemView mediaFS = this._fileSystem.get();

        // Resolve available asset file by path provided in the request against file system 
        IPath mediaPath = mediaFS.getRoot();
        final IAddress address = call.getAddress();
        if (traceEnabled) {
            log.trace("Processing media asset request for " + address);
        }

        // Check address:
        List<String> addrPath;
        ADDR_FOLDERS:
            { // extract folders from ROOT

                // http address, path's slash ('/') splitted composed by folders and asset's file name.
                addrPath = new ArrayList<String>(address.getPathItems());

                // removes the path part before folders, that is: "media/"
                for (final String folder : this._path) {
                    // Leading address items must equal the service folders in order; any mismatch
                    // or a too-short address is a 404 with a warning.
                    if (!addrPath.isEmpty() && folder.equals(addrPath.get(0))) { // remove "media/" part
                        addrPath.remove(0);
                    } else { // Not-found ==> Error in addressing FS emulation
                        log.warn("Cannot process address \"{}\", not in address space \"{}\".",
                            address.toString(), this.getAddressSpace());
                        call.sendError(HttpURLConnection.HTTP_NOT_FOUND);
                        return;
                    }
                }
            }

        ADDR_PATH:
            { // start the traversal of file system's folders
                // Each remaining item must name a child folder of the current one; the walk starts
                // at the media root.
                for (final String addressPath_ : addrPath) {
                    boolean fsChild = false;
                    // For each folder in path: match it search folder at same name and continue from that one
                    for (final IPath p : mediaPath.listPaths()) {
                        if (addressPath_.equals(p.getFileName())) {
                            mediaPath = p;
                            fsChild = true;
                            break;
                        }
                    }
                    // A missing child or a child that is a file ends the walk; mediaPath still
                    // holds the last folder reached, for the trace.
                    if (!fsChild || mediaPath.isFile()) {
                        if (traceEnabled) {
                            log.trace(
                                "No child folder matches \"{}\" (mediaPath:=\"{}\",address:=\"{}\"",
                                addressPath_, mediaPath, address);
                        }
                        mediaPath = null;
                        break;
                    }
                }
            }

        // Check that path is a folder:
        if ((mediaPath != null) && mediaPath.isFile()) {
            if (traceEnabled) {
                log.trace("Media path \"{}\" is a file; expected folder.", mediaPath);
            }
            mediaPath = null;
        }

        // Get the real file part (last address's part):
        if (mediaPath != null) {
            // The last address part is looked up only among direct children of the folder reached.
            final String fileName = address.getFileName();

            boolean fsChild = false;
            for (final IPath p : mediaPath.listPaths()) {
                if (fileName.equals(p.getFileName())) {
                    fsChild = true;
                    mediaPath = p;
                    break;
                }
            }

            // A folder with the requested name is not served; only a regular file matches.
            if (!fsChild || !mediaPath.isFile()) {
                if (traceEnabled) {
                    log.trace("No file matches \"{}\" (mediaPath:=\"{}\",address:=\"{}\"",
                        fileName, mediaPath, address);
                }
                mediaPath = null;
            }
        }

        // Checks for hidden elements
        if (mediaPath != null) { // we have a path
            // The file and every folder from the root are checked; a hidden one gets the same 404
            // as a missing file.
            if (!mediaPath.isRoot()) { // the root itself is never served
                boolean hidden = mediaPath.isHidden();
                if (!hidden) {
                    for (final IPath ancestor : mediaPath.getFoldersFromRoot()) {
                        if (ancestor.isHidden()) {
                            hidden = true;
                            break;
                        }
                    }
                }
                if (hidden) {
                    if (traceEnabled) {
                        log.trace(
                            "Cannot serve media for address \"{}\": path contains hidden elements.",
                            address);
                    }
                    call.sendError(HttpURLConnection.HTTP_NOT_FOUND);
                    return;
                }
            }
        }

        // The root is never served and falls through to the final 404.
        if ((mediaPath != null) && !mediaPath.isRoot()) {
            // Both times are compared at whole-second resolution, the precision of HTTP dates.
            final long lastMod = CommonIO.timeRoundedToSeconds(mediaPath.getLastModified());
            final long ifModSince = CommonIO.timeRoundedToSeconds(call.getIfModifiedSince());

            // With no usable modification time (0 or less), there is no 304 and no Last-Modified
            // header.
            if (lastMod > 0L) {
                // pre-condition: last modified value must be counted (>0) since start
                final long lastModMinValue = call.getHttpService().getLastModifiedMinValue();

                // A 304 needs a header value of 0 or more that is not older than both the file
                // time and the service minimum. With lastMod 1000, minimum 2000 and header 1500
                // the body is sent with Last-Modified 2000.
                if ((ifModSince > -1L) && (ifModSince >= lastMod)
                    && (ifModSince >= lastModMinValue)) {
                    if (traceEnabled) {
                        log.trace(
                            "Sending HTTP {} for \"{}\": lastMod(file):={}; lastMod(minValue):={}; ifModSince:={}",
                            HttpURLConnection.HTTP_NOT_MODIFIED, address, lastMod, lastModMinValue,
                            ifModSince);
                    }
                    // A 304 carries no body; close() ends the exchange here.
                    call.setHttpStatusCode(HttpURLConnection.HTTP_NOT_MODIFIED);
                    call.close();
                    return;
                }

                // pre-condition: lastMod > 0L
                call.setLastModified(Math.max(lastMod, lastModMinValue));
            }

            final IMediaType mediaType = mediaPath.getMediaType();
            final Charset fileCharset = mediaPath.getFileCharset();
            // Content type is built from the file's media type and charset.
            final IContentType contentType = call.createContentType(mediaType, fileCharset);
            // Happy path...

            call.setContentType(contentType);

            final IResponseHeaders headers = call.getResponseHeaders();
            // Prevent user agents from MIME sniffing
            headers.setHeader("X-Content-Type-Options", MediaCallService.NOSNIFF);

            // HEAD sends only headers; Content-Length comes from the file size so it matches a
            // GET.
            if (call.isHead()) {
                // HEAD sends headers and does not send content...

                /* File size: (http 1.1.: not chunked and close) */
                final long fileSize = mediaPath.getFileSize();
                call.setContentLength(fileSize);
                call.close();
                if (traceEnabled) {
                    log.trace("Processing HTTP {} for \"{}\": {}: {}, {}: {}, {}: {}",
                        IHttpServiceCall.HTTP_METHOD_HEAD, address,
                        "Last-Modified",
                        headers.getHeader("Last-Modified"),
                        "Content-Type",
                        headers.getHeader("Content-Type"),
                        "Content-Length",
                        headers.getHeader("Content-Length"));
                }
            } else {
                // Return the requested resource
                if (mediaPath.is(File.class)) {
                    // Paths backed by a java.io.File go through sendData(File); any other backing
                    // is streamed from getInputStream().
                    final File file = mediaPath.as(File.class);
                    // let set the file length and so on.
                    call.sendData(file);
                } else {
                    call.sendData(mediaPath.getInputStream());
                }
                call.close();
            }
            return;
        }

        // Every failed lookup that left mediaPath null ends here.
        call.sendError(HttpURLConnection.HTTP_NOT_FOUND);
    }

    /**
     * Catch-all method, useful for logging and trace.
     */
    @Override
    public String toString() {
        // Falls back to class name and identity hash if building the address space throws.
        try {
            return this.getAddressSpace();
        } catch (RuntimeException e) {
            return String.format("%s@%s", this.getClass().getName(),
                System.identityHashCode(this));
        }
    }
}
