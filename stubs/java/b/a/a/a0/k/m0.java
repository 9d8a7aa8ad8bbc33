// Stand-in for the Dropbox SDK's write mode (called b.a.a.a0.k.m0 by DropBox). The service can't be
// had here; see Folder.
package b.a.a.a0.k;

/** How an upload treats a file already there: d overwrites it. */
public enum m0
{
    d
}
