/*
 * Turns URL-encoded UTF-8 text back into plain text; decodeTwice undoes two layers, so "%253B"
 * becomes "%3B" and then ";". An unsupported charset surfaces as IllegalStateException.
 */
package com.dalbetra.fusion.databricks.etl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Job parameters reach the jobs URL-encoded in UTF-8.
 */
final class ParametersEncoding {

    private ParametersEncoding() {
    }

    static String decode(String encoded) {
        try {
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decodeTwice(String encoded) {
        return decode(decode(encoded));
    }
}
