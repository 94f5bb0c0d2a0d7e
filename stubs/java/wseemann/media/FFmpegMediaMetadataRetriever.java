/*
 * Stand-in for FFmpegMediaMetadataRetriever (FFmpeg's frame grabber), whose native build no
 * registry here serves. It decodes no video: a source that is itself an image (a file, or a JPEG
 * or PNG served over HTTP) gives that image; any other source gives none.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FFmpegMediaMetadataRetriever {

    private byte[] picture;

    public void setDataSource(String path) throws IllegalArgumentException {
        picture = null;
        try (InputStream in = path.contains("://") ? new URL(path).openStream() : new FileInputStream(path)) {
            byte[] data = in.readAllBytes();
            if (BitmapFactory.decodeByteArray(data, 0, data.length) != null) picture = data;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public byte[] getEmbeddedPicture() {
        return picture;
    }

    public Bitmap getFrameAtTime() {
        return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
    }

    public void release() {
        picture = null;
    }
}
