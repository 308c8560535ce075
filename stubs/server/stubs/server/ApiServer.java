/*
 * Stand-in API server for the mamaweibao app: it replaces the app's real HTTP API host
 * (api.sample-host.example: the JSON API under /1.0/, the /sns/ login calls, release/a, the HTML
 * pages the WebViews open under /read/, /page/, /shopweb/), the qiniu upload host (up.qiniu.com)
 * and the sign-in providers' authorize pages (open.weibo.cn/oauth2/authorize,
 * open.t.qq.com/cgi-bin/oauth2/authorize).
 * A JDK com.sun.net.httpserver server on 127.0.0.1 (port 0 = a free port), with in-memory state
 * seeded from stubs/server/seed.json; images are served from stubs/server/placeholder.png.
 * POST /push/send publishes a push message to a device's topic through the MQTT broker on 127.0.0.1:28283.
 * Tests: ApiServer s = ApiServer.start(); point HttpRequestHelper.BASE_URL at s.baseUrl(),
 * READ_URL at s.readUrl(), the upload URL at s.uploadUrl(); read s.store(); s.stop().
 * Standalone: java -cp <classes> stubs.server.ApiServer [port]
 */
package stubs.server;

import static stubs.server.Json.num;
import static stubs.server.Json.str;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.server.Routes.Req;

public class ApiServer {
    private final HttpServer http;
    /**
     * Daemon threads let a test JVM, or main below, end without waiting on request threads. The
     * cached pool grows with concurrent requests, but handle still runs them one at a time under
     * the store lock.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-api-server");
        t.setDaemon(true);
        return t;
    });
    private final Store store;
    private final Routes routes;
    /**
     * Read once at construction; every /img/... request gets these same bytes, whatever file name
     * it asks for.
     */
    private final byte[] png;

    /** Binds 127.0.0.1:port (0 = any free port) and loads seed.json and placeholder.png from dir. */
    public ApiServer(int port, File dir) throws IOException {
        // Binds the loopback address only. A backlog of 0 lets HttpServer use the system default
        // queue length.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Reads the real port after binding, so a requested port of 0 still yields working URLs
        // below.
        int p = http.getAddress().getPort();
        String seed = new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8);
        png = Files.readAllBytes(new File(dir, "placeholder.png").toPath());
        store = new Store(seed, "http://127.0.0.1:" + p + "/1.0/", "http://127.0.0.1:" + p + "/", "127.0.0.1:" + p);
        routes = new Routes(store);
        // One context on "/" receives every path, and handle and route pick the reply. Any
        // Throwable becomes a 500 text reply. The inner catch drops the IOException that send
        // throws when headers were already sent. The finally always closes the exchange, so a
        // failing request cannot leave the connection open.
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                try { send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8)); }
                catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        // Must be set before http.start(), which start() calls only after the constructor returns.
        http.setExecutor(pool);
    }

    public static ApiServer start() { return start(0); }

    /**
     * A missing seed.json or placeholder.png, or a port already in use, surfaces as an unchecked
     * IllegalStateException with the IOException as its cause.
     */
    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer(port, findDir());
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stub API server", e);
        }
    }

    /** stubs/server, found from -Dstub.server.dir or by walking up from the working directory. */
    public static File findDir() {
        String prop = System.getProperty("stub.server.dir");
        // The property wins even when that directory has no seed.json; the constructor then fails
        // reading it.
        if (prop != null) return new File(prop);
        // Walks from the working directory up to the root. From /a/b/app it checks
        // /a/b/app/stubs/server, then /a/b/stubs/server, /a/stubs/server and /stubs/server, and
        // returns the first one that holds seed.json.
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server");
            if (new File(f, "seed.json").isFile()) return f;
        }
        throw new IllegalStateException("stubs/server/seed.json not found above " + System.getProperty("user.dir"));
    }

    /** The JSON API root, for HttpRequestHelper.BASE_URL. */
    public String baseUrl() { return store.base; }

    /** The page root, for HttpRequestHelper.READ_URL. */
    public String readUrl() { return store.read; }

    /** Where the qiniu-style multipart upload goes (stands in for http://up.qiniu.com/). */
    public String uploadUrl() { return store.read + "upload/"; }

    /** host:port, as given in upload/token's "host". */
    public String host() { return store.host; }

    /** The live state (lock on it while reading from another thread). */
    public Store store() { return store; }

    public void stop() {
        // A delay of 0 stops at once without waiting for exchanges in progress; shutdownNow then
        // interrupts the pool threads.
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        // The first argument is the port, 0 without one; a non-numeric argument throws
        // NumberFormatException before anything is bound.
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub API server: BASE_URL=" + s.baseUrl() + " READ_URL=" + s.readUrl());
        // Blocks forever on its own thread, so the process keeps running while requests are served
        // on the daemon pool threads.
        Thread.currentThread().join();
    }

    // ---- request handling ----

    static void form(String raw, Map<String, String> into) {
        // Splits on "&" and cuts each pair at its first "=" only: "a=b=c" gives key "a" and value
        // "b=c", "flag" gives value "", and an empty piece from "a&&b" puts "" with value "". A
        // later duplicate key overwrites the earlier one. URLDecoder turns "+" into a space. When
        // decoding fails, the raw key is kept and the value goes through Json.pct.
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, Json.pct(v));
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        // The "keys" header is kept apart from the query; page falls back to a "keys" query field
        // when it is absent.
        r.keys = ex.getRequestHeaders().getFirst("keys");
        String path = ex.getRequestURI().getPath();
        // The query is parsed before the body, so a form body field with the same name overrides
        // the query value.
        form(ex.getRequestURI().getRawQuery(), r.q);
        byte[] body = ex.getRequestBody().readAllBytes();
        // String.valueOf turns a missing header into "null", so a request without Content-Type
        // takes the else branch instead of throwing.
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        // Hands multipart the header in its original case, because the boundary string is
        // case-sensitive even though the search for "boundary=" is not.
        if (ct.startsWith("multipart/")) multipart(body, ex.getRequestHeaders().getFirst("Content-Type"), r);
        else {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            // Only a trimmed body starting with "{" is parsed as JSON; anything else, including a
            // JSON array, is parsed as form fields into r.q.
            if (text.startsWith("{")) {
                try {
                    r.j = Json.obj(Json.parse(text));
                } catch (IllegalArgumentException e) {
                    // The parse failure is answered as a JSON failure with code "400" inside an
                    // HTTP 200 reply, before any routing or locking.
                    json(ex, Routes.fail("400", "请求体不是合法的JSON"));
                    return;
                }
            } else form(text, r.q);
        }
        boolean api = path.startsWith("/1.0/");
        // API paths lose their "/1.0/" prefix and empty segments are dropped: "/1.0/user//info/"
        // gives ["user","info"] and "/read/article/5" gives ["read","article","5"].
        r.seg = java.util.Arrays.stream((api ? path.substring(5) : path).split("/")).filter(x -> !x.isEmpty())
                .toArray(String[]::new);
        // Every request is routed while holding the store's monitor, so requests never see each
        // other's partial changes. This is the same lock store() tells other threads to take. A
        // Routes.Fail thrown anywhere in routing becomes a JSON failure carrying its code.
        synchronized (store) {
            try {
                route(ex, r, api, path);
            } catch (Routes.Fail f) {
                json(ex, Routes.fail(f.code, f.getMessage()));
            }
        }
    }

    private void route(HttpExchange ex, Req r, boolean api, String path) throws IOException {
        // Order matters: all /1.0/ paths go to the JSON API first. A POST to "/" or "/upload" is
        // the upload; a GET of those paths, and every other path, falls to page.
        if (api) json(ex, routes.api(r));
        else if (r.is("sns/*/login") || r.is("sns/*/logout")) json(ex, routes.sns(r));
        else if (r.is("push/send")) json(ex, routes.push(r));
        else if (r.is("release/a")) json(ex, routes.release());
        else if (r.is("oauth2/authorize") || r.is("cgi-bin/oauth2/authorize")) redirect(ex, r, routes.authorize(r));
        else if (r.method.equals("POST") && (r.seg.length == 0 || r.is("upload"))) json(ex, routes.upload(r));
        else page(ex, r, path);
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        // A plain byte-by-byte search. A negative from starts at 0, and when b is longer than the
        // rest of a the loop never runs and -1 is returned.
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int k = 0; k < b.length; k++) if (a[i + k] != b[k]) continue outer;
            return i;
        }
        return -1;
    }

    /** Parses multipart/form-data: text fields into r.q, the file part (any part with a filename) into r.file. */
    static void multipart(byte[] body, String ct, Req r) {
        int bi = ct.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (bi < 0) return;
        // For the header "multipart/form-data; boundary=\"xyz\"; charset=utf-8", this takes the
        // text after "boundary=", cuts it at ";", trims it and drops the quotes, leaving xyz.
        String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        // ISO-8859-1 maps each char to one byte, so the separator bytes match the raw body
        // exactly.
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            // "--" straight after a separator marks the closing delimiter, so parsing ends there.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            // A part whose blank line is missing, or lies past the next separator, is malformed.
            // Parsing stops there, and the fields read so far are kept.
            int hEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hEnd < 0 || hEnd > next) break;
            String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
            // Drops the CRLF that precedes the next separator. With hEnd 100 and next 110, the
            // data is bytes 104 to 107. For a part too short to hold that CRLF, the data runs up
            // to next.
            int dataEnd = next - 2 >= hEnd + 4 ? next - 2 : next;
            byte[] data = java.util.Arrays.copyOfRange(body, hEnd + 4, dataEnd);
            String name = attr(headers, "name"), file = attr(headers, "filename");
            // Any part with a filename, or one named "file", becomes the single r.file; a later
            // file part replaces an earlier one. fileName is "" when no filename is given.
            if (file != null || "file".equals(name)) {
                r.file = data;
                r.fileName = file == null ? "" : file;
            } else if (name != null) r.q.put(name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        // The key must follow ";" or a space and its value must be quoted. Because of this,
        // looking up "name" in "; filename=\"a.png\"" finds nothing, since "e" precedes "name"
        // there. An unquoted value is not found.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body; the stream is written and closed only
        // when there are bytes to send.
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(data); }
    }

    /** A redirect to location, or a 400 page when there is none. */
    private void redirect(HttpExchange ex, Req r, String location) throws IOException {
        // A null location means the authorize request was unusable, and it is answered with a 400
        // HTML page instead of a redirect.
        if (location == null) {
            html(ex, 400, "授权请求无效", "<p>client_id, redirect_uri, response_type=token</p>", r, null);
            return;
        }
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain; charset=utf-8", new byte[0]);
    }

    private static void json(HttpExchange ex, Map<String, Object> m) throws IOException {
        // Always HTTP 200; failures are told apart only by the fields inside the JSON.
        send(ex, 200, "application/json; charset=utf-8", Json.write(m).getBytes(StandardCharsets.UTF_8));
    }

    // ---- pages and files (READ_URL tree) ----

    static String esc(String s) {
        // "&" is replaced first, so the entities added by the later replacements are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void html(HttpExchange ex, int status, String title, String body, Req r, String night) throws IOException {
        // Night mode comes either from the query field night=1 or from the "night" request header,
        // which page passes in.
        boolean dark = "1".equals(r.q.get("night")) || "1".equals(night);
        // The app sends its font level (1, 2, 3) for SettingsActivity's sizes 14, 16 and 18 px.
        String font = switch (r.q.getOrDefault("font", "2")) { case "1" -> "14"; case "3" -> "18"; default -> "16"; };
        // The title is escaped here, but body is inserted as raw HTML; callers escape the values
        // they put in it.
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + esc(title) + "</title><style>body{font-size:"
                + font + "px;margin:12px;" + (dark ? "background:#222;color:#ccc;" : "color:#333;")
                + "}img{max-width:100%}.meta{color:#999;font-size:80%}</style></head><body><h2>" + esc(title)
                + "</h2>" + body + "</body></html>";
        send(ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void page(HttpExchange ex, Req r, String path) throws IOException {
        String night = ex.getRequestHeaders().getFirst("night");
        // The "keys" header is preferred over a "keys" query field, with "" when neither is given.
        String keys = r.keys != null ? r.keys : r.q.getOrDefault("keys", "");
        // Needs at least two segments, so "/img" alone falls through to the 404 page.
        if (r.seg.length >= 2 && r.seg[0].equals("img")) { send(ex, 200, "image/png", png); return; }
        if (r.seg.length >= 2 && r.seg[0].equals("up")) {
            // Uploads are keyed by the path without its leading slash: "/up/abc.png" looks up
            // "up/abc.png". An unknown name falls through and ends at the 404 page.
            byte[] b = store.uploads.get(path.substring(1));
            if (b != null) {
                String ext = path.toLowerCase(Locale.ROOT);
                // The content type comes from the extension; anything other than .png or .gif is
                // sent as image/jpeg.
                send(ex, 200, ext.endsWith(".png") ? "image/png" : ext.endsWith(".gif") ? "image/gif" : "image/jpeg", b);
                return;
            }
        }
        // Long.parseLong on a non-numeric weibao_id, or any other NumberFormatException raised
        // below, ends at the 404 page.
        try {
            if (r.is("read/article/*")) {
                Map<String, Object> a = Store.find(store.articles, r.id(2));
                if (a != null) {
                    Map<String, Object> au = Store.find(store.authors, num(a, "_author"));
                    // The meta line shows the author link (omitted when the author is not found),
                    // source, date and the article's comment count. The article's _body is
                    // appended unescaped as HTML.
                    html(ex, 200, str(a, "title"), "<p class=\"meta\">" + (au == null ? "" : "<a href=\"mamaweibao://author/"
                            + num(au, "id") + "\">" + esc(str(au, "display_name")) + "</a>") + " · "
                            + esc(str(a, "article_source")) + " · " + esc(str(a, "publish_dt")) + " · "
                            + store.countComments("article", num(a, "id")) + "条评论</p>"
                            + (str(a, "imgurl").isEmpty() ? "" : "<img src=\"" + esc(str(a, "imgurl")) + "\">")
                            + str(a, "_body"), r, night);
                    return;
                }
            }
            if (r.is("read/newsnew") || r.is("read/weibao/*")) {
                long id = r.is("read/newsnew") ? Long.parseLong(r.q.getOrDefault("weibao_id", "0")) : r.id(2);
                Map<String, Object> n = Store.find(store.weibao, id);
                if (n != null) {
                    Map<String, Object> rl = Json.obj(n.get("read_later"));
                    // A url query field overrides the stored read_later url. When both are empty,
                    // the "阅读原文" link is left out.
                    String url = r.q.getOrDefault("url", str(rl, "url"));
                    html(ex, 200, str(rl, "title").isEmpty() ? "微报" : str(rl, "title"), "<p class=\"meta\">"
                            + esc(str(rl, "source")) + " · " + esc(str(Json.obj(n.get("sina_user")), "screen_name"))
                            + "</p><p>" + esc(str(rl, "text").isEmpty() ? str(n, "sina_text") : str(rl, "text")) + "</p>"
                            + (url.isEmpty() ? "" : "<p><a href=\"" + esc(url) + "#target=blank\">阅读原文</a></p>"), r, night);
                    return;
                }
            }
            // The page name is the second segment, and its stored body is inserted unescaped. The
            // "v" query value is echoed, escaped, under it.
            if (r.is("page/*") && store.pages.get(r.seg[1]) != null) {
                Map<String, Object> pg = Json.obj(store.pages.get(r.seg[1]));
                html(ex, 200, str(pg, "title"), str(pg, "body") + "<p class=\"meta\">v" + esc(r.q.getOrDefault("v", ""))
                        + "</p>", r, night);
                return;
            }
            if (r.is("shopweb/promotion")) {
                // With no_gps=1 a no-location note is shown; otherwise the given lon and lat are
                // echoed. Every vendor is listed either way, not filtered by position.
                StringBuilder b = new StringBuilder("1".equals(r.q.get("no_gps")) ? "<p class=\"meta\">未能定位，显示全部商家</p>"
                        : "<p class=\"meta\">您的位置 " + esc(r.q.getOrDefault("lon", "")) + "," + esc(r.q.getOrDefault("lat", "")) + "</p>");
                for (Map<String, Object> v : store.vendors)
                    b.append("<p><a href=\"").append(store.read).append("shopweb/vendor/").append(num(v, "id")).append("\">")
                            .append(esc(str(v, "name"))).append("</a> <span class=\"meta\">").append(num(v, "shop_count"))
                            .append("家门店 · ").append(esc(str(v, "promotion"))).append("</span></p>");
                html(ex, 200, "周边优惠", b.toString(), r, night);
                return;
            }
            if (r.is("shopweb/product/*")) {
                Map<String, Object> p = Store.find(store.products, r.id(2));
                if (p != null) {
                    // Counts the applications whose product_id equals this product's id. The count
                    // is shown only for type-0 products, and type 0 also picks the trialproduct/
                    // link instead of shopitem/.
                    long applied = Routes.filter(store.applications, x -> num(x, "product_id") == num(p, "id")).size();
                    html(ex, 200, str(p, "name"), "<img src=\"" + esc(str(p, "image_url")) + "\"><p>" + esc(str(p, "intro"))
                            + "</p><p>价格：" + esc(str(p, "price")) + " <s>" + esc(str(p, "market_price")) + "</s></p>"
                            + (num(p, "type") == 0 ? "<p class=\"meta\">已有" + applied + "人申请</p>" : "")
                            + (r.q.containsKey("buy") ? "<p>请到店购买或联系客服下单。</p>" : "")
                            + "<p><a href=\"mamaweibao://" + (num(p, "type") == 0 ? "trialproduct/" : "shopitem/") + num(p, "id")
                            + "/feedbacklist\">查看全部反馈</a></p>"
                            + "<div>" + str(p, "full_content") + "</div>", r, night);
                    return;
                }
            }
            if (r.is("shopweb/vendor/*")) {
                Map<String, Object> v = Store.find(store.vendors, r.id(2));
                if (v != null) {
                    StringBuilder b = new StringBuilder("<img src=\"" + esc(str(v, "logo_url")) + "\"><p>"
                            + esc(str(v, "promotion")) + "</p><p>网站：" + esc(str(v, "website")) + "</p><ul>");
                    for (Map<String, Object> c : Json.maps(v.get("city_list"))) b.append("<li>").append(esc(str(c, "name"))).append("</li>");
                    html(ex, 200, str(v, "name"), b + "</ul>", r, night);
                    return;
                }
            }
            // The /fav form has four segments and toggles the favourite for the keys' user before
            // rendering, so the page already shows the new state. Each load of that URL toggles it
            // again. The link is offered only when keys belong to a known user.
            if (r.is("expo/company/*") || r.is("expo/company/*/fav")) {
                Map<String, Object> c = Store.find(store.companies, r.id(2));
                if (c != null) {
                    if (r.seg.length == 4) routes.toggleCompany(keys, r.id(2));
                    Store.Acct u = store.userOf(keys);
                    boolean fav = u != null && u.has("fav:company:" + r.id(2));
                    html(ex, 200, str(c, "company_name"), "<img src=\"" + esc(str(c, "company_logo")) + "\"><p>展位号："
                            + esc(str(c, "expo_no")) + "</p><p>品牌：" + esc(str(c, "company_brand")) + "</p><p>产品："
                            + esc(str(c, "company_product")) + "</p>" + (u == null ? "" : "<p><a href=\"" + store.read
                            + "expo/company/" + r.id(2) + "/fav?keys=" + esc(keys) + "\">" + (fav ? "取消收藏" : "收藏") + "</a></p>"),
                            r, night);
                    return;
                }
            }
        } catch (NumberFormatException ignored) {
            // falls through to 404
        }
        // Reached by any path no branch above answered, including a known route whose id is not in
        // the store.
        html(ex, 404, "页面不存在", "<p>" + esc(path) + "</p>", r, night);
    }
}
