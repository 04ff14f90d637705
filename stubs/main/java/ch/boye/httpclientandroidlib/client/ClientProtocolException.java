// Stand-in for httpclientandroidlib's ClientProtocolException (not served): an HTTP protocol error.
package ch.boye.httpclientandroidlib.client;

import java.io.IOException;

public class ClientProtocolException extends IOException {
    public ClientProtocolException(String message) {
        super(message);
    }
}
