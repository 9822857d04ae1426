package pl.droidsonroids.gif;

import java.io.IOException;

/**
 * Stand-in for the obfuscated GIF drawable of the same library: the GifDrawable of the file.
 */
public class b extends GifDrawable {

    public b(String filePath) throws IOException {
        super(filePath);
    }
}
