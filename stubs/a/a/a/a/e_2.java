package a.a.a.a;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * Stand-in for the obfuscated HTTP header class of the bundled HTTP client: a header with a name
 * and a value, copied from the cz.msebera httpclient headers that android-async-http delivers.
 */
public class e_2 extends BasicHeader {

    public e_2(Header header) {
        super(header.getName(), header.getValue());
    }

    /** Copies the client's headers; null stays null. */
    public static e_2[] a(Header[] headers) {
        if (headers == null) return null;
        e_2[] copies = new e_2[headers.length];
        for (int i = 0; i < headers.length; i++) copies[i] = new e_2(headers[i]);
        return copies;
    }
}
