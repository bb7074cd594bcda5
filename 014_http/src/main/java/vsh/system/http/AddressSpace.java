package vsh.system.http;

import fr.alnetix.jalvelix.api.http.IAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Represents an {@link IAddressableService#getAddressSpace()}: path and optional file name filter; the path
 * may end with "/*" to include subfolders.
 * <p>
 * The {@link #getFilePatterns() file pattern list} contains entries which are encoded with the elements separated by
 * ":" (a colon). The elements may be literals or patterns. The literals may NOT contain colons.
 * Literal file names are matched exactly; case sensitive.<br>
 * A pattern element may only use the "*" (asterisk/star) char as the last or first char in the pattern; a pattern
 * indicates that the pattern's attached literal is matched as prefix (ending *) or as suffix (starting *).
 * When either wildcard is specified, the match occurs: ends-with for leading wildcard or starts-with for trailing.
 * Note: If the pattern has a leading wildcard and the first char of the literal is a "." (dot) then the match is
 * case insensitive.<br>
 * File name filters are unique in the file pattern list.
 * When the file pattern is "*" the address space will match all file names in the path.
 * </p>
 */
public final class AddressSpace implements Comparable<AddressSpace>
{
    /**
     * Only the first occurrence splits the spec, so everything after it is filter text, as in
     * "/docs/::*.html:index".
     */
    private static final String FILTER_START = "::";

    /**
     * Canonical form. It is the input as given when no filters remain, otherwise it is rebuilt
     * from _path and the sorted patterns. equals, hashCode and compareTo use only this.
     */
    private final String _spec;
    private final String _path;
    private final boolean _pathRecursive;
    /**
     * Decoded folder names of _path, compared exactly and case sensitively in matches.
     */
    private final List<String> _pathFolderList;

    private final List<String> _fileFilterStrings;
    private final List<FilePattern> _fileFilterPatterns;

    /**
     * Creates an instance from the specified address space.
     * @param addressSpaceOfService an address space per {@link IAddressableService#getAddressSpace() specification}.
     * @throws IllegalArgumentException if configuration/format not supported.
     * @throws NullPointerException if {@code addressSpaceOfService} is null.
     */
    public AddressSpace(final String addressSpaceOfService, final IAddressParser addressParser)
    {
        if (addressSpaceOfService == null)
            throw new NullPointerException("addressSpaceOfService");
        if (addressParser == null)
            throw new NullPointerException("addressParser");

        // Whether "path/file" or "path::filter" format, filter portion must be after all path "/" characters.
        final int pathEnd = addressSpaceOfService.lastIndexOf('/');

        final String pathPart;
        final String fileFilterPart;

        // If specified, the filter separator is "::".
        final int splitAt = addressSpaceOfService.indexOf(FILTER_START);
        if (splitAt != -1)
        {
            final int filterSeparatorLength = FILTER_START.length();
            // "::" as the last two chars is refused, since "/a/::" would leave an empty filter
            // part.
            if (splitAt == addressSpaceOfService.length() - filterSeparatorLength)
                throw new IllegalArgumentException("Filter separator (at end of address space) must be followed by one or more filters: " + addressSpaceOfService);

            pathPart = addressSpaceOfService.substring(0, splitAt);
            fileFilterPart = addressSpaceOfService.substring(splitAt + filterSeparatorLength);
        }
        else if (pathEnd >= 0 && pathEnd < addressSpaceOfService.length() - 1 && '*' != addressSpaceOfService.charAt(pathEnd + 1))
        {
            pathPart = addressSpaceOfService.substring(0, pathEnd + 1);
            fileFilterPart = addressSpaceOfService.substring(pathEnd + 1);
            // Without "::" there is exactly one literal, so neither ':' nor '*' may appear in it.
            if (fileFilterPart.indexOf(':') >= 0)
                throw new IllegalArgumentException("No filter separator (\"::\" at end of address space), literal filenames may not contain \":\". Rejecting: " + addressSpaceOfService);

            if (fileFilterPart.indexOf('*') >= 0)
                throw FilePattern.wildcardFault(false, addressSpaceOfService);
        }
        else
        {
            pathPart = addressSpaceOfService;
            fileFilterPart = "";
        }

        // Note: address space is a URI path that begins with a "/".
        if (pathPart.isEmpty() || '/' != pathPart.charAt(0))
            throw new IllegalArgumentException("Path must start with \"/\", was: " + addressSpaceOfService);

        // If path ends with "/*" then the address space also covers subfolders of the path.
        final int pathPartLength = pathPart.length();
        if ('*' == pathPart.charAt(pathPartLength - 1))
        {
            if ('/' != pathPart.charAt(pathPartLength - 2))
                throw new IllegalArgumentException("Path part must end with \"/\" or \"/*\", was: " + addressSpaceOfService);

            _path = pathPart.substring(0, pathPartLength - 1);
            _pathRecursive = true;
        }
        else
        {
            _path = pathPart;
            _pathRecursive = false;
        }

        final boolean parsePatterns = fileFilterPart.length() > 0;
        final List<FilePattern> patterns = parsePatterns
                ? (new ArrayList<>((int) Math.ceil(fileFilterPart.length() / 4)))
                : Collections.emptyList();

        if (parsePatterns)
        {
            final int length = fileFilterPart.length();
            assert length > 0 : "File filter part must not be empty";

            // A third colon, as in "/a/:::x", leaves ':' first here. It is refused rather than
            // read as an empty filter.
            if (':' == fileFilterPart.charAt(0))
                throw new IllegalArgumentException("Bad address space filter (expected \"::\") in: " + addressSpaceOfService);

            // separator is ":"
            int lastSplitPos = -1;
            int nextSplitPos;
            // Adds each element that ends before a ':'. The element after the last ':' is added
            // below. With no ':' at all, indexOf returns -1 and nothing is added here. An empty
            // element, as in "a::b", reaches FilePattern and is refused there.
            do
            {
                nextSplitPos = fileFilterPart.indexOf(':', lastSplitPos + 1);
                if (nextSplitPos > lastSplitPos)
                {
                    FilePattern fp = new FilePattern(fileFilterPart.substring(lastSplitPos + 1, nextSplitPos));
                    addIfUnique(addressSpaceOfService, patterns, fp);
                }

                lastSplitPos = nextSplitPos;
            }
            while (lastSplitPos > -1 && lastSplitPos < length - 1);

            // A trailing ':' would leave an empty last element. With no colon, lastIndexOf gives
            // -1 and substring(0) takes the whole filter text.
            if ((lastSplitPos = fileFilterPart.lastIndexOf(':')) >= length - 1)
                throw new IllegalArgumentException("Filter required after trailing separator: " + addressSpaceOfService);

            final FilePattern fp = new FilePattern(fileFilterPart.substring(lastSplitPos + 1));
            addIfUnique(addressSpaceOfService, patterns, fp);
            // "*" matches every name, so the other filters are dropped and the space counts as
            // unfiltered. Its spec then stays exactly as written, e.g. "/a/::*".
            if (patterns.contains(FilePattern.MATCH_ALL))
                patterns.clear(); // matching all means string list should be empty i.e. no "specific" patterns.
        }

        if (patterns.isEmpty())
        {
            _fileFilterStrings = Collections.emptyList();
            // No need for sorting.
            _spec = addressSpaceOfService;
        }
        else
        {
            // The patterns are sorted before the spec is rebuilt, and a recursive path gets its
            // "*" back because _path dropped it.
            Collections.sort(patterns);
            final StringBuilder sb = new StringBuilder(addressSpaceOfService.length())
                    .append(_path);
            if (_pathRecursive)
            {
                sb.append('*');
            }
            sb.append(FILTER_START);
            final List<String> list = new ArrayList<>(patterns.size());
            final Iterator<FilePattern> it = patterns.iterator();
            while (it.hasNext())
            {
                String p = it.next().toString();
                list.add(p);
                sb.append(p);
                if (it.hasNext())
                    sb.append(':');
            }
            _fileFilterStrings = Collections.unmodifiableList(list);
            _spec = sb.toString();
        }
        _fileFilterPatterns = Collections.unmodifiableList(patterns);
        // Parsed last, from _path, which is known to start with '/'. Only the folder list of the
        // parsed address is kept.
        _pathFolderList = addressParser.parseAddress(_path).getPathItems();
    }

    /**
     * Duplicates are judged after normalisation. "*.HTML" and "*.html" store the same lowercased
     * literal, so the second one is refused as repeated.
     */
    private static void addIfUnique(final String addressSpaceOfService, final List<FilePattern> patterns, final FilePattern patternToAdd)
    {
        if (patterns.contains(patternToAdd))
            throw new IllegalArgumentException(
                    new StringBuilder()
                            .append("Pattern \"")
                            .append(patternToAdd)
                            .append("\" is repeated in: ")
                            .append(addressSpaceOfService)
                            .toString());
        patterns.add(patternToAdd);
    }

    /**
     * Gets a value which indicates whether or not the address corresponds to the address space definition.
     * <p>
     * The path portion must match exactly; or if the address space path is recursive, must match in order up to the number of
     * address space pattern elements. When the two paths match but one is longer than the other, a shorter address space is a match
     * only if it is {@link #isPathRecursive()}; the address can't match a shorter path when the address has more elements.
     * </p>
     * <p>
     * If file patterns are present, at least one of them must match the file name of the address.
     * </p>
     * @param address the address whose path and file name is to be matched.
     * @return <code>true</code> if the address matches this address space, and is expected to be serviced by the implementer of
     * this addressible service; <code>false</code> otherwise.
     */
    public boolean matches(final IAddress address)
    {
        if (address == null)
            return false;

        // check path; must match, and completely iff !pathRecursive
        final List<String> addrPath = address.getPathItems();
        final int addrSize = addrPath.size();
        final int listSize = _pathFolderList.size();
        if (addrSize < listSize || (addrSize > listSize && !_pathRecursive))
            return false;

        if (listSize > 0)
        {
            // compare order and strings
            final Iterator<String> listIterator = _pathFolderList.iterator();
            final Iterator<String> addressIterator = addrPath.iterator();
            // Only the first listSize folders are compared. Deeper folders under a recursive space
            // are not examined.
            while (listIterator.hasNext() && addressIterator.hasNext())
            {
                final String listFolder = listIterator.next();
                final String addrFolder = addressIterator.next();
                if (!listFolder.equals(addrFolder))
                    return false;
            }
        }

        // With no filters any file name matches, even an empty or null one. With filters, one
        // matching pattern is enough.
        final String fileName = address.getFileName();

        // check filename; if any file patterns: any pattern may match
        if (!_fileFilterPatterns.isEmpty())
        {
            boolean matches = false;
            for (FilePattern fp : _fileFilterPatterns)
            {
                if (fp.matchesFileName(fileName))
                {
                    matches = true;
                    break;
                }
            }
            return matches;
        }

        return true;
    }

    /**
     * Path portion of the address space definition.
     * @return a path string.
     */
    public String getPath()
    {
        return _path;
    }

    /**
     * A value which indicates whether or not the path is recursive (i.e. specified path ends with {@code "/*"}).
     * @return <code>true</code> if the path was defined with the <code>"/*"</code> suffix; <code>false</code> otherwise.
     */
    public boolean isPathRecursive()
    {
        return _pathRecursive;
    }

    /**
     * A value which indicates whether or not the address space includes file filters.
     * @return <code>true</code> if one or more file filters are present.
     */
    public boolean isFileFiltered()
    {
        return !_fileFilterStrings.isEmpty();
    }

    /**
     * Gets a list of file patterns as string representations.
     * This list is empty if {@link #isFileFiltered()} is <code>false</code>.
     * @return an immutable list; of zero or more pattern elements as string (literal or pattern).
     */
    public List<String> getFilePatterns()
    {
        return _fileFilterStrings;
    }
    
    //
    // Identity override
    //
    
    @Override
    public int hashCode() 
    {
        return _spec.hashCode();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        return obj == this || (obj instanceof AddressSpace && _spec.equals(((AddressSpace)obj)._spec));
    }
    
    @Override
    public String toString()
    {
        return "AddressSpace[\"" + _spec + "\"]";
    }
    
    //
    // Comparable
    //

    @Override
    public int compareTo(final AddressSpace o)
    {
        // A null argument sorts before any instance. A result of 0 arises only when the specs are
        // equal, which keeps this order consistent with equals for TreeMap keys.
        if (o == this)
            return 0;
        else if (o == null)
            return 1;

        int result;

        // When one path is a prefix of the other, the shorter one sorts first: "/a/" < "/a/b/".
        result = _path.compareTo(o._path);

        if (result == 0)
        {
            // If compared spaces have same path, then the filtered one is "greater than" the non-filtered one.
            if (isFileFiltered())
            {
                if (!o.isFileFiltered())
                {
                    return 1;
                }
            }
            else if (o.isFileFiltered())
            {
                return -1;
            }
            
            // Recursive is "less than" non-recursive.
            if (_pathRecursive)
            {
                if (!o._pathRecursive)
                {
                    return -1;
                }
            }
            else if (o._pathRecursive)
            {
                return 1;
            }
            
            // Same "weight": spaces compared by content (path then patterns; order is determined by presorted spec)
            result = _spec.compareTo(o._spec);
        }

        // Normalize to -1, 0 or 1.
        return result > 0 ? 1 : (result < 0 ? -1 : 0);
    }
    
    /**
     * Key implementation which compares and is matched by simplified file name pattern.
     * Patterns with a leading wildcard sort first, then patterns with a trailing wildcard, then literals;
     * patterns of the same kind are ordered by their literal part.
     */
    static final class FilePattern implements Comparable<FilePattern>
    {
        /**
         * Lists test for this with contains, and equals looks only at the flags and the literal.
         */
        static final FilePattern MATCH_ALL = new FilePattern("*");

        private final boolean _isWildcardGlobal;
        private final boolean _isWildcardPrefix;
        private final boolean _isWildcardSuffix;
        private final boolean _isCaseInsensitive;
        private final String _literalPart;

        /**
         * Creates an instance from a simple file name filter pattern.
         * @param simpleWildcardPattern a file name filter pattern.
         * @throws IllegalArgumentException if null, empty, or a wildcard char is used other than as first or last char of the pattern.
         */
        FilePattern(String simpleWildcardPattern)
        {
            if (simpleWildcardPattern == null || simpleWildcardPattern.isEmpty())
                throw new IllegalArgumentException("Non-null, non-empty file pattern required.");

            boolean wildcardGlobal = false;

            boolean wildcardPrefix = false;
            boolean wildcardSuffix = false;
            String literalPart = simpleWildcardPattern;

            // "*" alone matches everything. Otherwise only one wildcard is stripped: a leading one
            // ("*.txt") or a trailing one ("img*"). So "*a*" keeps "a*" and is refused as having
            // multiple wildcards.
            if (simpleWildcardPattern.length() == 1 && '*' == simpleWildcardPattern.charAt(0))
            {
                wildcardGlobal = true;
                literalPart = "";
            }
            else if ('*' == simpleWildcardPattern.charAt(0))
            {
                wildcardPrefix = true;
                literalPart = simpleWildcardPattern.substring(1);
            }
            else if ('*' == simpleWildcardPattern.charAt(simpleWildcardPattern.length() - 1))
            {
                wildcardSuffix = true;
                literalPart = simpleWildcardPattern.substring(0, simpleWildcardPattern.length() - 1);
            }

            // "a*b" has no wildcard stripped and is refused because the '*' is neither first nor
            // last.
            if (literalPart.indexOf('*') != -1)
                // multiple wildcards, or star anywhere other than first or last position is not supported.
                throw wildcardFault(wildcardPrefix || wildcardSuffix, simpleWildcardPattern);

            _isWildcardGlobal = wildcardGlobal;
            _isWildcardPrefix = wildcardPrefix;
            _isWildcardSuffix = wildcardSuffix;
            // Case insensitive only for a leading '*' followed by '.' and at least one more char.
            // "*.HTML" stores ".html", while "*." stays case sensitive.
            _isCaseInsensitive = _isWildcardPrefix && (literalPart.length() > 1) && ('.' == literalPart.charAt(0)); // case insensitive if extension is suffix of name
            _literalPart = _isCaseInsensitive ? literalPart.toLowerCase(Locale.ROOT) : literalPart; // pre-lowercase extension.
        }

        static IllegalArgumentException wildcardFault(boolean multipleWildcards, String rejectedPattern)
        {
            return new IllegalArgumentException(
                    String.format("Unsupported filename pattern (%s): %s",
                            multipleWildcards
                                ? "multiple wildcards detected in pattern"
                                : "wildcard may only be specified at start or end of pattern",
                            rejectedPattern));
        }

        /**
         * A value which indicates whether or not the implementation matches the file name by prefix, or suffix, or
         * exact match, or unconditionally when the file pattern is only the wildcard char.
         * @return <code>true</code> if the file name matches the literal prefix, suffix, or the literal value if
         * no wildcards were specified.
         */
        boolean matchesFileName(String fileNameWithoutPath)
        {
            // null never matches, even for "*". An empty name matches only "*".
            if (fileNameWithoutPath == null)
            {
                return false;
            }

            if (_isWildcardGlobal)
            {
                // *
                return true; // empty string is always accepted, non-empty string is a "file name".
            }

            if (fileNameWithoutPath.isEmpty())
            {
                return false;
            }

            // The stored literal is already lowercase, so only the name needs converting.
            if (_isCaseInsensitive)
            {
                // convert expected file name to lowercase
                fileNameWithoutPath = fileNameWithoutPath.toLowerCase(Locale.ROOT);
            }

            return fileNameWithoutPath.length() >= _literalPart.length()
                    && ((_isWildcardPrefix && fileNameWithoutPath.endsWith(_literalPart))
                    || (_isWildcardSuffix && fileNameWithoutPath.startsWith(_literalPart))
                    || (!_isWildcardPrefix && !_isWildcardSuffix && fileNameWithoutPath.equals(_literalPart)));
        }

        //
        // Identity override
        //

        @Override
        public int hashCode()
        {
            // "*" hashes to 0. Prefix-wildcard patterns use the literal's hash and the others its
            // negation, so "abc*" and "abc" share a hash but equals tells them apart.
            return _isWildcardGlobal ? 0 : (_isWildcardPrefix ? _literalPart.hashCode() : _literalPart.hashCode() * -1);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
                return true;
            if (!(obj instanceof FilePattern))
                return false;
            FilePattern x = (FilePattern) obj;
            // _isCaseInsensitive follows from the flags and the literal, so it needs no comparison
            // of its own.
            return _isWildcardGlobal == x._isWildcardGlobal
                    && _isWildcardPrefix == x._isWildcardPrefix
                    && _isWildcardSuffix == x._isWildcardSuffix
                    && _literalPart.equals(x._literalPart);
        }

        @Override
        public String toString()
        {
            if (_isWildcardGlobal)
            {
                return "*";
            }
            // A case-insensitive pattern prints its lowercased literal, which is what the spec and
            // getFilePatterns show.
            if (!_isWildcardPrefix && !_isWildcardSuffix)
            {
                // preserve original string.
                return _literalPart;
            }
            final StringBuilder b = new StringBuilder(_literalPart.length() + 1);
            if (_isWildcardPrefix)
                b.append('*');
            b.append(_literalPart);
            if (_isWildcardSuffix)
                b.append('*');

            return b.toString();
        }

        //
        // Comparable
        //

        @Override
        public int compareTo(FilePattern o)
        {
            if (o == this)
                return 0;

            if (_isWildcardPrefix)
                return !o._isWildcardPrefix // prefixed item is "less than" non-prefixed
                        ? -1
                        // prefixed items are ordered by literal
                        : _literalPart.compareTo(o._literalPart);

            if (_isWildcardSuffix)
                return o._isWildcardPrefix // suffixed item is "greater than" prefixed
                        ? 1
                        : !o._isWildcardSuffix // suffixed item is "less than" other non-suffixed
                        ? -1
                        // suffixed items are ordered by literal
                        : _literalPart.compareTo(o._literalPart);

            if (_isWildcardGlobal)
                return o._isWildcardGlobal ? 0 : -1;

            if (o._isWildcardPrefix || o._isWildcardSuffix || o._isWildcardGlobal)
                return 1;

            // Both are literals: ordered by literal.
            return _literalPart.compareTo(o._literalPart);
        }
    }
}
