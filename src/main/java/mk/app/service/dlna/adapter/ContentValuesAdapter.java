/*
 * Converts the current row of a MediaStore cursor into ContentValues for an image, an audio track
 * or a video. Each result also carries the caller's bucket_share value, and audio rows add genres
 * as well. Column indexes are looked up on the first call for each media type and cached in holder
 * fields. Every later cursor of that type is therefore assumed to share the first one's column
 * layout. A method returns null when Util.isAvailable rejects the cursor or when reading a column
 * throws IllegalArgumentException.
 */
package mk.app.service.dlna.adapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import mk.app.service.util.Util;

public class ContentValuesAdapter {

    /**
     * Log tag for the verbose list of substituted image columns.
     */
    private static final String TAG = ContentValuesAdapter.class.getSimpleName();
    /**
     * Separator placed after each column name in that list.
     */
    private final String NEW_LINE = "\n";

    /**
     * One holder per media type; each stays null until the first call for that type and is then
     * kept for this adapter's lifetime.
     */
    private ImageColumnIndexHolder imageColumnIndex;
    private AudioColumnIndexHolder audioColumnIndex;
    private VideoColumnIndexHolder videoColumnIndex;

    public ContentValuesAdapter() {
    }

    /**
     * Reads the row the cursor is currently on, so the caller must position it first. Null string
     * columns are replaced with "unknown" before storing.
     */
    public ContentValues getValueImage(Cursor cursor, String bucketShare) {
        if (!Util.isAvailable(cursor)) {
            return null;
        } else if (imageColumnIndex == null) {
            imageColumnIndex = new ImageColumnIndexHolder(cursor);
        }

        ContentValues initialValues = null;
        try {
            String data = cursor.getString(imageColumnIndex.dataIdx);
            String displayName = cursor.getString(imageColumnIndex.dispNameIdx);
            String mimeType = cursor.getString(imageColumnIndex.mimeTypeIdx);
            String bucketName = cursor.getString(imageColumnIndex.bucketNameIdx);
            String bucketId = cursor.getString(imageColumnIndex.bucketIdx);

            // Collects the names of substituted columns; for example, a null mimeType and a null
            // bucketName give "mimeType\nbucketName\n".
            String text = "";
            if (data == null) {
                data = "unknown";
                text += "data" + NEW_LINE;
            }
            if (displayName == null) {
                displayName = "unknown";
                text += "displayName" + NEW_LINE;
            }
            if (mimeType == null) {
                mimeType = "unknown";
                text += "mimeType" + NEW_LINE;
            }
            if (bucketName == null) {
                bucketName = "unknown";
                text += "bucketName" + NEW_LINE;
            }
            if (bucketId == null) {
                bucketId = "unknown";
                text += "bucket" + NEW_LINE;
            }
            // Logs on every row, with an empty list when nothing was substituted.
            Log.v(TAG, "unknown columns:" + text);

            initialValues = new ContentValues();
            // Numeric columns are read with getLong directly and get no "unknown" substitution.
            initialValues.put(MediaStore.MediaColumns._ID, cursor.getLong(imageColumnIndex.idx));
            initialValues.put(MediaStore.MediaColumns.DATA, data);
            initialValues.put(MediaStore.MediaColumns.SIZE, cursor.getLong(imageColumnIndex.sizeIdx));
            initialValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            initialValues.put(MediaStore.MediaColumns.DATE_ADDED, cursor.getLong(imageColumnIndex.dateAddIdx));
            initialValues.put(MediaStore.MediaColumns.DATE_MODIFIED, cursor.getLong(imageColumnIndex.dateModifyIdx));
            initialValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            initialValues.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucketName);
            initialValues.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketId);
            // bucket_share is not a MediaStore column; it is an extra key carrying the caller's
            // value unchanged.
            initialValues.put("bucket_share", bucketShare);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            initialValues = null;
        }

        return initialValues;
    }

    /**
     * Same flow as getValueImage, using the audio holder; genres is stored as given under
     * genres_display_name.
     */
    public ContentValues getValueAudio(Cursor cursor, String bucketShare, String genres) {
        if (!Util.isAvailable(cursor)) {
            return null;
        } else if (audioColumnIndex == null) {
            audioColumnIndex = new AudioColumnIndexHolder(cursor);
        }

        ContentValues initialValues = null;
        try {
            String data = cursor.getString(audioColumnIndex.dataIdx);
            String displayName = cursor.getString(audioColumnIndex.dispNameIdx);
            String mimeType = cursor.getString(audioColumnIndex.mimeTypeIdx);
            String albumName = cursor.getString(audioColumnIndex.albumNameIdx);
            String artistName = cursor.getString(audioColumnIndex.artistNameIdx);
            long albumId = cursor.getLong(audioColumnIndex.albumIdx);

            // the media provider reports missing artists as "<unknown>"
            if ("<unknown>".equals(artistName) || artistName == null) {
                artistName = "unknown";
            }

            // Unlike the image path, data, displayName, mimeType and albumName are stored as read,
            // null included; only the artist is normalized.
            initialValues = new ContentValues();
            initialValues.put(MediaStore.MediaColumns._ID, cursor.getLong(audioColumnIndex.idx));
            initialValues.put(MediaStore.MediaColumns.DATA, data);
            initialValues.put(MediaStore.MediaColumns.SIZE, cursor.getLong(audioColumnIndex.sizeIdx));
            initialValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            initialValues.put(MediaStore.MediaColumns.DATE_ADDED, cursor.getLong(audioColumnIndex.dateAddIdx));
            initialValues.put(MediaStore.MediaColumns.DATE_MODIFIED, cursor.getLong(audioColumnIndex.dateModifyIdx));
            initialValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // The album and artist names go under custom keys rather than MediaStore's own column
            // names.
            initialValues.put("album_display_name", albumName);
            initialValues.put("artist_display_name", artistName);
            initialValues.put(MediaStore.Audio.AudioColumns.DURATION, cursor.getLong(audioColumnIndex.durationIdx));
            initialValues.put(MediaStore.Audio.AudioColumns.ALBUM_ID, albumId);
            initialValues.put("bucket_share", bucketShare);
            initialValues.put("genres_display_name", genres);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            initialValues = null;
        }

        return initialValues;
    }

    /**
     * Same flow as getValueAudio, using the video holder, and it also records bucket name and id
     * like the image path.
     */
    public ContentValues getValueVideo(Cursor cursor, String bucketShare) {
        if (!Util.isAvailable(cursor)) {
            return null;
        } else if (videoColumnIndex == null) {
            videoColumnIndex = new VideoColumnIndexHolder(cursor);
        }

        ContentValues initialValues = null;
        try {
            String data = cursor.getString(videoColumnIndex.dataIdx);
            String displayName = cursor.getString(videoColumnIndex.dispNameIdx);
            String mimeType = cursor.getString(videoColumnIndex.mimeTypeIdx);
            String bucketName = cursor.getString(videoColumnIndex.bucketNameIdx);
            String bucketId = cursor.getString(videoColumnIndex.bucketIdx);
            // For video, only the artist is normalized; the album and the other strings are stored
            // as read, null included.
            String album = cursor.getString(videoColumnIndex.albumsIdx);
            String artistName = cursor.getString(videoColumnIndex.artistIdx);

            // the media provider reports missing artists as "<unknown>"
            if ("<unknown>".equals(artistName) || artistName == null) {
                artistName = "unknown";
            }

            initialValues = new ContentValues();
            initialValues.put(MediaStore.MediaColumns._ID, cursor.getLong(videoColumnIndex.idx));
            initialValues.put(MediaStore.MediaColumns.DATA, data);
            initialValues.put(MediaStore.MediaColumns.SIZE, cursor.getLong(videoColumnIndex.sizeIdx));
            // The duration index is set by the video holder; the image holder never sets it.
            initialValues.put(MediaStore.Video.VideoColumns.DURATION, cursor.getLong(videoColumnIndex.durationIdx));
            initialValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            initialValues.put(MediaStore.MediaColumns.DATE_ADDED, cursor.getLong(videoColumnIndex.dateAddIdx));
            initialValues.put(MediaStore.MediaColumns.DATE_MODIFIED, cursor.getLong(videoColumnIndex.dateModifyIdx));
            initialValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            initialValues.put(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, bucketName);
            initialValues.put(MediaStore.Video.VideoColumns.BUCKET_ID, bucketId);
            initialValues.put("album_display_name", album);
            initialValues.put("artist_display_name", artistName);
            initialValues.put("bucket_share", bucketShare);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            initialValues = null;
        }

        return initialValues;
    }

    /**
     * Indexes shared by all three media types; any field a subclass does not set stays 0. The
     * image holder sets the bucket indexes, the audio holder sets duration, and the video holder
     * sets all three.
     */
    private class MediaColumnIndexHolder {
        int idx;
        int dataIdx;
        int sizeIdx;
        int dispNameIdx;
        int dateAddIdx;
        int dateModifyIdx;
        int mimeTypeIdx;
        int durationIdx;
        int bucketNameIdx;
        int bucketIdx;
    }

    /**
     * Fills the indexes only when the cursor passes Util.isAvailable; otherwise every index stays
     * 0. getValueImage has already checked that before constructing it.
     */
    private class ImageColumnIndexHolder extends MediaColumnIndexHolder {
        public ImageColumnIndexHolder(Cursor cursor) {
            if (Util.isAvailable(cursor)) {
                idx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                dataIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                sizeIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                dispNameIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                dateAddIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
                dateModifyIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
                mimeTypeIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
                bucketNameIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                bucketIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID);
            }
        }
    }

    /**
     * Also resolves album name, artist and album id. Any absent column throws
     * IllegalArgumentException, which getValueAudio does not catch because construction happens
     * outside its try.
     */
    private class AudioColumnIndexHolder extends MediaColumnIndexHolder {
        int albumNameIdx;
        int artistNameIdx;
        int albumIdx;

        public AudioColumnIndexHolder(Cursor cursor) {
            idx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            dataIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            sizeIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            dispNameIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            dateAddIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
            dateModifyIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            mimeTypeIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
            durationIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION);
            albumNameIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM);
            artistNameIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
            albumIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID);
        }
    }

    /**
     * Resolves every base index plus album and artist, and throws on a missing column just as the
     * audio holder does.
     */
    private class VideoColumnIndexHolder extends MediaColumnIndexHolder {
        int albumsIdx;
        int artistIdx;

        public VideoColumnIndexHolder(Cursor cursor) {
            idx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            dataIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            sizeIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            dispNameIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            dateAddIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
            dateModifyIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            mimeTypeIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
            bucketNameIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
            bucketIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_ID);
            durationIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);
            albumsIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.ALBUM);
            artistIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.ARTIST);
        }
    }

}
