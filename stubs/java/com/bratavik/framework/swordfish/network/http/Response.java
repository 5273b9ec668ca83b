// Stand-in for the swordfish framework's (Volley-style) Response: the reply callbacks of a request.
package com.bratavik.framework.swordfish.network.http;

public class Response {
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
