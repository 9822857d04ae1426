package pl.droidsonroids.gif;

import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the GIF drawable library: plays the GIF of the given file, decoded by the
 * framework's ImageDecoder. A file that is not a GIF throws IOException.
 */
public class GifDrawable extends DrawableWrapper {

    public GifDrawable(String filePath) throws IOException {
        super(decode(new File(filePath)));
    }

    private static Drawable decode(File file) throws IOException {
        byte[] signature = new byte[6];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(signature) != 6 || !new String(signature, "US-ASCII").startsWith("GIF8")) {
                throw new IOException("not a GIF: " + file);
            }
        }
        Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file));
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
        return drawable;
    }
}
