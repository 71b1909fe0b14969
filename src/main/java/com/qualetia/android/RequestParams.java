/*
 * Gathers key/value pairs in a list and writes them onto a URL's query string in that same order.
 */
package com.qualetia.android;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The parameters of a request to the Namo servers, in the order they were put. A key may repeat.
 */
class RequestParams {

    /**
     * Pairs are kept in a list rather than a map, so a key such as interest can appear more than
     * once.
     */
    private final List<String[]> params = new ArrayList<String[]>();

    /**
     * Adds {@code value} under {@code param}; a null value is left out.
     */
    void put(Urls.Param param, String value) {
        if (value != null) {
            params.add(new String[] { param.getName(), value });
        }
    }

    /**
     * Adds each of {@code values} under {@code param}, so that the key repeats.
     */
    void putRepeatable(Urls.Param param, Collection<String> values) {
        for (String value : values) {
            put(param, value);
        }
    }

    /**
     * @return {@code url} with these parameters added to its query.
     */
    String appendToUrl(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (String[] param : params) {
            // Appending keeps any query the URL already had; for example, interest=cooking
            // followed by interest=cycling yields ?interest=cooking&interest=cycling.
            builder.appendQueryParameter(param[0], param[1]);
        }
        return builder.build().toString();
    }
}
