package a.a.a.a.g.a;

import a.a.a.a.g.e;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

/**
 * Stand-in for the obfuscated multipart entity builder of the bundled HTTP client: hands on to
 * cz.msebera httpclient's MultipartEntityBuilder.
 */
public class j {
    private final MultipartEntityBuilder builder = MultipartEntityBuilder.create();

    public static j a() {
        return new j();
    }

    /** Adds a text part. */
    public j a(String name, String text) {
        builder.addTextBody(name, text);
        return this;
    }

    /** Adds a file part from bytes, with its content type and file name. */
    public j a(String name, byte[] data, e type, String fileName) {
        builder.addBinaryBody(name, data, type.type, fileName);
        return this;
    }

    /** Sets the boundary between the parts. */
    public j a(String boundary) {
        builder.setBoundary(boundary);
        return this;
    }

    /** Builds the multipart entity. */
    public HttpEntity c() {
        return builder.build();
    }
}
