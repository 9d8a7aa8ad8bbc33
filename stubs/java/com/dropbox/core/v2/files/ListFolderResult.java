// Stand-in for the Dropbox SDK's listing page. The service can't be had here; see
// DbxUserFilesRequests.
package com.dropbox.core.v2.files;

import java.util.List;

/** One page of a folder's listing, with the cursor of the next page. */
public class ListFolderResult
{
    private final List<Metadata> entries;
    private final String cursor;
    private final boolean more;

    ListFolderResult(List<Metadata> entries, String cursor, boolean more)
    {
        this.entries = entries;
        this.cursor = cursor;
        this.more = more;
    }

    public String getCursor() { return cursor; }

    public List<Metadata> getEntries() { return entries; }

    /** True when more pages follow. */
    public boolean getHasMore() { return more; }
}
