// Stand-in for the Dropbox SDK's entry metadata. The service can't be had here; see
// DbxUserFilesRequests.
package com.dropbox.core.v2.files;

/** One entry of a listing: a folder is a bare Metadata, a file is a FileMetadata. */
public class Metadata
{
}
