// Stand-in for the Dropbox SDK's entry metadata (called b.a.a.a0.k.a0 by DropBox and FileChooser).
// The service can't be had here; see Folder.
package b.a.a.a0.k;

/** One entry of a listing: a folder is a bare a0, a file is an i. */
public class a0
{
}
