/*
 * Makes a Volley POST whose form body and request headers are the two maps passed to the
 * constructor. The listener receives the response body as a String.
 */
package com.mellevex.tibeiv.support;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A POST of form params with extra headers; the response is the body as a String.
 */
public class PostStringRequest extends StringRequest {
    /**
     * Returned as given by getParams, which Volley form-encodes into the body; the constructor
     * keeps the map itself.
     */
    private final Map<String, String> params;
    /**
     * Returned as given by getHeaders, so these are the request's only headers.
     */
    private final Map<String, String> headers;

    public PostStringRequest(String url, Map<String, String> params, Map<String, String> headers,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.params = params;
        this.headers = headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
