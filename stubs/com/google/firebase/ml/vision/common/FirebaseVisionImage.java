// Stand-in for Firebase ML Kit's FirebaseVisionImage: the picture to read, kept as a java.awt image for Tesseract.
package com.google.firebase.ml.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class FirebaseVisionImage {
    public final BufferedImage imagen;

    private FirebaseVisionImage(BufferedImage imagen) { this.imagen = imagen; }

    /** The bitmap's pixels. */
    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixeles = new int[w * h];
        bitmap.getPixels(pixeles, 0, w, 0, 0, w, h);
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        b.setRGB(0, 0, w, h, pixeles, 0, w);
        return new FirebaseVisionImage(b);
    }

    /** The file's bytes, read through the context's ContentResolver and decoded by javax.imageio. */
    public static FirebaseVisionImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BufferedImage b = in == null ? null : ImageIO.read(in);
            if (b == null) throw new IOException("No image at " + uri);
            return new FirebaseVisionImage(b);
        }
    }
}
