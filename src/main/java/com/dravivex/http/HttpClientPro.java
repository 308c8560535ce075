/*
 * Sends HTTP requests and returns their replies. Each public method gets a connection from open,
 * which sets the method, the timeouts and the identity headers. The method then sets the content
 * type, encodes its body into a byte array and hands both to execute. execute writes the body in
 * fixed-length mode, reads the status and the whole reply into memory, and always disconnects. The
 * class keeps no state, so one instance can serve any number of calls, and each call uses a fresh
 * connection.
 */
package com.dravivex.http;

import com.dravivex.mamaweibao.common.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * HTTP client over HttpURLConnection. Every request carries the headers {@code keys} (the stored
 * device key) and {@code std: a1.2}, which the server uses to tell who is calling. Replies of any
 * status are returned; transport failures throw.
 */
public class HttpClientPro {

    /**
     * Both are in milliseconds: 15 s to connect and 30 s for each blocking read. Going past either
     * makes execute throw a SocketTimeoutException.
     */
    public static final int CONNECT_TIMEOUT_MS = 15000;
    public static final int READ_TIMEOUT_MS = 30000;
    private static final String STD = "a1.2";

    public HttpClientPro() {
    }

    /**
     * A null body means execute never turns on output, so the GET carries no request body and no
     * Content-Type.
     */
    public ResponsePro get(String url) throws IOException {
        HttpURLConnection conn = open(url, "GET");
        return execute(conn, null);
    }

    /** Posts a raw (JSON) body; an empty or null body posts nothing. */
    public ResponsePro post(String url, String jsonBody) throws IOException {
        HttpURLConnection conn = open(url, "POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // A null body becomes a zero-length array, so execute still opens the output stream and
        // sends Content-Length: 0.
        byte[] body = jsonBody == null ? new byte[0] : jsonBody.getBytes(StandardCharsets.UTF_8);
        return execute(conn, body);
    }

    /**
     * Posts the parameters as an url-encoded form. withToken is accepted for the callers' sake;
     * the identity headers go with every request anyway.
     */
    public ResponsePro post(String url, List<RequestParameters> params, boolean withToken) throws IOException {
        HttpURLConnection conn = open(url, "POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Example: pairs (a,"x y") and (b,null) become "a=x+y&b=". The '&' is added only before
        // the second and later pairs, and URLEncoder turns spaces into '+'.
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (RequestParameters p : params) {
                if (sb.length() > 0) sb.append('&');
                sb.append(enc(p.getName())).append('=').append(enc(p.getValue()));
            }
        }
        // A null or empty list yields an empty string, which is still posted with length 0.
        return execute(conn, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Posts multipart/form-data: the text fields, then the file in a part named "file". */
    public ResponsePro multPartURL(String url, List<RequestParameters> fields, File file) throws IOException {
        // The 32 hex digits of a random UUID make it very unlikely that the boundary appears
        // inside the file bytes.
        String boundary = "----mmq" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = open(url, "POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The whole multipart body, file included, is built in memory first, because fixed-length
        // streaming needs the total length before sending. A large file costs as much heap as its
        // size.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (fields != null) {
            for (RequestParameters p : fields) {
                write(out, "--" + boundary + "\r\n");
                write(out, "Content-Disposition: form-data; name=\"" + p.getName() + "\"\r\n\r\n");
                // A null value is sent as an empty part.
                write(out, (p.getValue() == null ? "" : p.getValue()) + "\r\n");
            }
        }
        if (file != null) {
            write(out, "--" + boundary + "\r\n");
            write(out, "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
            write(out, "Content-Type: application/octet-stream\r\n\r\n");
            // try-with-resources closes the file even if copying fails. A missing file throws
            // here, before execute runs, so nothing is sent.
            try (InputStream in = new FileInputStream(file)) {
                copy(in, out);
            }
            write(out, "\r\n");
        }
        // The closing delimiter ends with "--" and is written even when there are no fields and no
        // file.
        write(out, "--" + boundary + "--\r\n");
        return execute(conn, out.toByteArray());
    }

    private HttpURLConnection open(String url, String method) throws IOException {
        // openConnection does not connect yet; the connection is made in execute. The cast fails
        // for URLs that are not http or https, and a malformed URL throws MalformedURLException,
        // which is an IOException.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // With caching off, every reply comes from the server.
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        // The key is read on every request, so a changed key applies from the next call on.
        conn.setRequestProperty("keys", Preferences.getKeys());
        conn.setRequestProperty("std", STD);
        return conn;
    }

    private ResponsePro execute(HttpURLConnection conn, byte[] body) throws IOException {
        try {
            if (body != null) {
                conn.setDoOutput(true);
                // This sends a Content-Length header instead of chunked encoding, and it must be
                // set before getOutputStream. It matches because exactly body.length bytes are
                // written next.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
            }
            // For a GET this call is what connects and sends the request; it then reads the status
            // line.
            int code = conn.getResponseCode();
            // For codes of 400 and up, getInputStream would throw, so the error stream is read
            // instead. It can be null when the reply has no body, and that case yields an empty
            // string. Example: a 404 with an HTML page becomes ResponsePro(404, html).
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    copy(in, buf);
                } finally {
                    in.close();
                }
            }
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return new ResponsePro(code, new String(buf.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Disconnecting in finally releases the connection even when writing or reading
            // throws; the exception still reaches the caller.
            conn.disconnect();
        }
    }

    /**
     * A null name or value becomes "", so a pair with a null value encodes as "name=".
     */
    private static String enc(String s) throws IOException {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads in 8 KB chunks until read returns -1 at end of stream. Neither stream is closed here;
     * the callers close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
    }
}
