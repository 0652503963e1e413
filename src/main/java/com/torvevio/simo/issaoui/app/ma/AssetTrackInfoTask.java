/*
 * Extracts the genre and bitrate embedded in an asset file, in the task's background step, and
 * returns them as a TrackInfo.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the genre and bitrate of an asset file from its own metadata. The descriptor is closed
 * when done. A file the retriever cannot read gives null.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, and at least one must be passed or the array access
        // throws.
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine the retriever to this asset's bytes, since an asset
            // descriptor can point into a larger packaged file.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // The retriever gives bits per second; the dialog shows kbit/s.
            int bitrate = TrackInfo.leadingInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
            // Only genre and bitrate are known here; every other TrackInfo field is passed as
            // zero.
            return new TrackInfo(genre, 0, 0, 0, 0, 0, bitrate);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever and the descriptor are both released on every path, success or
            // failure. A failure in either close is only printed, so the other release still runs.
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
