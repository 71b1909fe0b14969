/*
 * Sends a Volley GET whose parameters are built into the URL at construction. The body is decoded
 * as one JSON object, and the result goes to listener or, when decoding fails, to the error
 * listener.
 */
package com.qualetia.android;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GET of a URL with the request's parameters as its query, whose answer is a JSON object.
 */
class JsonRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> listener;

    JsonRequest(String url, RequestParams params, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, params.appendToUrl(url), errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with Volley's default when the
            // header names none.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(body),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A body that is not one JSON object, an empty one included, ends here and reaches
            // only the error listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
