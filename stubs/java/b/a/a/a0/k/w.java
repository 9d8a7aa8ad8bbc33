// Stand-in for the Dropbox SDK's listing page (called b.a.a.a0.k.w by DropBox). The service can't
// be had here; see Folder.
package b.a.a.a0.k;

import java.util.List;

/** One page of a folder's listing, with the cursor of the next page. */
public class w
{
    private final List<a0> entries;
    private final String cursor;
    private final boolean more;

    w(List<a0> entries, String cursor, boolean more)
    {
        this.entries = entries;
        this.cursor = cursor;
        this.more = more;
    }

    public String a() { return cursor; }

    public List<a0> b() { return entries; }

    /** True when more pages follow. */
    public boolean c() { return more; }
}
