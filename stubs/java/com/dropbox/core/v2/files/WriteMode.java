// Stand-in for the Dropbox SDK's write mode. The service can't be had here; see
// DbxUserFilesRequests.
package com.dropbox.core.v2.files;

/** How an upload treats a file already there: OVERWRITE replaces it. */
public enum WriteMode
{
    OVERWRITE
}
