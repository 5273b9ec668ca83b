// Stand-in for the swordfish framework's (Volley-style) VolleyError: a request failed.
package com.bratavik.framework.swordfish.network.http;

public class VolleyError extends Exception {
    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
