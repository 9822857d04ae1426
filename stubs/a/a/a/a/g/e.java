package a.a.a.a.g;

import cz.msebera.android.httpclient.entity.ContentType;

/**
 * Stand-in for the obfuscated content type of the bundled HTTP client: hands on to cz.msebera
 * httpclient's ContentType.
 */
public class e {
    public final ContentType type;

    private e(ContentType type) {
        this.type = type;
    }

    /** The content type of the given MIME type, e.g. "image/jpeg". */
    public static e a(String mimeType) {
        return new e(ContentType.create(mimeType));
    }
}
