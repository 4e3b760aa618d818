// Device stand-in for running the app here (not part of the app): Robolectric's own shadow of
// MediaStore.Images.Media.getBitmap answers a blank bitmap; this one reads the image the Uri points
// at, as the platform does, so a photo from the "photo" step shows. Device uses it (@Config shadows).
package device;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class CameraBitmap {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            return BitmapFactory.decodeStream(in);
        }
    }
}
