/*
 * Moves design files between OSGi bundles, zip archives and the file system. unzip reads a zip
 * stream and writes each accepted file entry under a target directory, rejecting names that are
 * empty, absolute, or that normalize to a path outside that directory. zip gathers every file path
 * under a bundle prefix, recursing into subdirectories through addZipBundleEntryPaths, and then
 * writes them into one compressed archive. The class holds no state, and each method works through
 * its own buffer and streams.
 */
package vsh.system.defaultdesign;

import fr.alnetix.jalvelix.common.CommonIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.Bundle;

public final class DefaultDesignIO {

  private DefaultDesignIO() {}


  static void unzip(Path parentDir, InputStream source, Predicate<String> extractEntry)
      throws IOException {
    // Only forward slashes split the name, so a backslash stays inside a single path segment.
    final Pattern PATTERN_SPLIT_PATH = Pattern.compile("/");
    final byte[] chunk = new byte[1024];
    ZipInputStream z = null;
    OutputStream entryStream = null;
    try {
      Files.createDirectories(parentDir);
      z = new ZipInputStream(source);
      ZipEntry entry;
      while ((entry = z.getNextEntry()) != null) {
        if (!entry.isDirectory()) {
          String entryName = entry.getName();
          if (entryName == null || entryName.isEmpty()) {
            throw new IOException(String.format("Cannot extract file with no name (compressed size: %d).",
                entry.getCompressedSize()));
          }
          // Leading separators are refused so that an entry name cannot stand for an absolute
          // path.
          if ('/' == entryName.charAt(0) || '\\' == entryName.charAt(0)) {
            throw new IOException(String.format("Cannot extract file when path begins with \"%s\": %s",
                entryName.substring(0, 1), entryName));
          }
          // A null predicate extracts every file entry, while a rejected entry is skipped before
          // any directory or file is created for it.
          if (extractEntry != null) {
            if (!extractEntry.test(entryName)) {
              continue;
            }
          }

          String[] pathParts = PATTERN_SPLIT_PATH.split(entryName);
          if (pathParts.length == 0) {
            throw new IOException(String.format("Cannot extract file name from path: %s", entryName));
          }
          // Reject entries that would be written outside of the target directory
          Path normalizedParentDir = parentDir.normalize();
          // For example, with parent /t the name "../x" normalizes to /x, which does not start
          // with /t, so the entry is refused.
          if (!normalizedParentDir.resolve(entryName).normalize().startsWith(normalizedParentDir)) {
            throw new IOException("Cannot extract \"" + entryName + "\", path leaves the target directory.");
          }
          Path entryExtractDir = parentDir;
          if (pathParts.length > 1) {
            // Create directories:
            for (int i = 0; i < pathParts.length - 1; ++i) {
              entryExtractDir = entryExtractDir.resolve(pathParts[i]);
              // Each missing segment is created in turn, and a segment that already exists as a
              // regular file aborts the extraction.
              if (!Files.isDirectory(entryExtractDir)) {
                if (Files.exists(entryExtractDir)) {
                  throw new IOException("Cannot extract \"" + entryName + "\", directory path matches an existing file.");
                }
                Files.createDirectories(entryExtractDir);
              }
            }
          }
          Path entryExtractFile = entryExtractDir.resolve(pathParts[pathParts.length - 1]);
          if (Files.isDirectory(entryExtractFile)) {
            throw new IOException("Cannot extract \"" + entryName + "\", file path matches an existing directory.");
          }
          // With no open options given, an existing file at this path is truncated and
          // overwritten.
          entryStream = Files.newOutputStream(entryExtractFile);
          int chunkSize;
          while ((chunkSize = z.read(chunk)) != -1) {
            entryStream.write(chunk, 0, chunkSize);
          }
          // The stream is set to null after closing, so the finally block only sees a stream that
          // was left open by a failed copy.
          CommonIO.close(entryStream);
          entryStream = null;
          long entryModTime = entry.getTime();
          // getTime returns -1 when the entry records no time, and in that case the file keeps the
          // time it was written.
          if (entryModTime > -1) {
            Files.setLastModifiedTime(entryExtractFile, FileTime.from(entryModTime, TimeUnit.MILLISECONDS));
          }
        }
        z.closeEntry();
      }
    }
    finally {
      CommonIO.close(z, entryStream);
    }
  }

  @SuppressWarnings("unchecked")
  static void zip(Bundle bundle, String pathPrefix, OutputStream target)
      throws IOException {
    List<String> pathsToAdd = new ArrayList<>();
    // getEntryPaths returns null when nothing lies under the prefix, and directory paths end with
    // "/", so only file paths are collected and empty directories never reach the archive.
    Enumeration<String> resources = bundle.getEntryPaths(pathPrefix);
    while (resources != null && resources.hasMoreElements()) {
      String path = resources.nextElement();
      if (path.endsWith("/")) {
        addZipBundleEntryPaths(bundle, path, pathsToAdd);
      }
      else {
        pathsToAdd.add(path);
      }
    }
    final byte[] chunk = new byte[1024];
    ZipOutputStream z = null;
    InputStream entryStream = null;
    try {
      z = new ZipOutputStream(target);
      // Level 9 is the strongest Deflater compression.
      z.setLevel(9);
      for (String path : pathsToAdd) {
        assert path != null && path.startsWith(pathPrefix) : "bad path: " + path;
        // One extra character is dropped after the prefix, so prefix "design" and path
        // "design/css/a.css" give the entry "css/a.css". This assumes the prefix has no trailing
        // slash.
        String entryPath = path.substring(pathPrefix.length() + 1);
        entryStream = bundle.getEntry(path).openStream();
        ZipEntry entry = new ZipEntry(entryPath);
        z.putNextEntry(entry);
        int count;
        while ((count = entryStream.read(chunk)) != -1) {
          z.write(chunk, 0, count);
        }
        z.closeEntry();
        CommonIO.close(entryStream);
        entryStream = null;
      }
    }
    finally {
      CommonIO.close(z, entryStream);
    }
  }

  /**
   * Walks the tree depth first and appends file paths to the shared list in the order the bundle
   * enumerates them.
   */
  private static void addZipBundleEntryPaths(Bundle bundle, String path, List<String> paths)
      throws IOException {
    @SuppressWarnings("unchecked")
    Enumeration<String> resources = bundle.getEntryPaths(path);
    while (resources != null && resources.hasMoreElements()) {
      String childPath = resources.nextElement();
      if (childPath.endsWith("/")) {
        addZipBundleEntryPaths(bundle, childPath, paths);
      }
      else {
        paths.add(childPath);
      }
    }
  }

}
