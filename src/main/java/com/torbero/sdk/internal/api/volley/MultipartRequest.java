/*
 * Posts one PNG image as a single multipart/form-data part named signature, and reuses GsonRequest
 * for the headers, the retry policy and the parsing of the answer. Only the body is built here:
 * getBody wraps the raw bytes between an opening and a closing boundary line.
 */
package com.torbero.sdk.internal.api.volley;

import com.android.volleyex.Response;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Uploads a signature image as multipart/form-data, framed with the boundary named in the
 * Content-Type of the given headers; the answer is read like a GsonRequest's.
 */
public class MultipartRequest<T> extends GsonRequest<T> {

    private static final String BOUNDARY = "boundary=";

    private final byte[] content;

    public MultipartRequest(String url, byte[] content, Class<T> clazz, Map<String, String> headers,
                            Response.Listener<T> listener, Response.ErrorListener errorListener, Gson gson) {
        // Params and JSON body are both null because getBody below replaces the whole body; the
        // cast selects the params constructor.
        super(Method.POST, url, clazz, headers, (Map<String, String>) null, listener, errorListener, gson);
        this.content = content;
    }

    @Override
    public byte[] getBody() {
        String contentType = getBodyContentType();
        // The boundary is everything after "boundary=" in the Content-Type, so
        // "multipart/form-data; boundary=xyz" gives "xyz". The headers must contain that text,
        // because otherwise indexOf returns -1 and the substring starts at offset 8 of the type.
        String boundary = contentType.substring(contentType.indexOf(BOUNDARY) + BOUNDARY.length());
        String head = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"signature\"; filename=\"signature.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n";
        String tail = "\r\n--" + boundary + "--\r\n";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Writing head.length() bytes matches the encoded length only while the boundary is ASCII,
        // where one char is one UTF-8 byte; the same holds for tail.
        body.write(head.getBytes(StandardCharsets.UTF_8), 0, head.length());
        body.write(content, 0, content.length);
        body.write(tail.getBytes(StandardCharsets.UTF_8), 0, tail.length());
        return body.toByteArray();
    }
}
