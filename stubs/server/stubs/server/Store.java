/*
 * Stand-in API server for the mamaweibao app (replaces the app's real HTTP API host,
 * api.sample-host.example): the server's in-memory state. It is seeded from stubs/server/seed.json
 * and then holds everything the app posts (comments, threads, likes, favourites, subscriptions,
 * feedback, profiles, messages, uploads); the view methods turn stored items into the shapes that
 * the app's entity classes parse, with the flags of the asking user.
 */
package stubs.server;

import static stubs.server.Json.map;
import static stubs.server.Json.num;
import static stubs.server.Json.str;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Parses the seed after putting the read and base URLs in place of its {R} and {B} marks, and
 * builds seeded items with the same factories that posts use. Stored items keep internal keys
 * starting with "_"; views start from copy or build new maps, so those keys stay internal. A
 * user's likes, favourites, subscriptions and requests are strings in Acct.marks, so each view
 * flag is one has check. The timeline starts as the seeded threads and comments sorted by date.
 * Event ids come from next(), counting from 1001, and a comment event goes to the replied
 * comment's or thread's author, blank when that is the actor.
 */
public class Store {
    /** An account: anonymous per device, or one per SNS user. */
    public static class Acct {
        public String id, name = "", avatar = "", sns = "", snsToken = "";
        public int type;
        public boolean has;
        /** Marks such as "fav:article:3", "like:weibao:2", "sub:author:1", "sub:topic:4", "req:7". */
        public final Set<String> marks = new LinkedHashSet<>();
        public final Map<String, Object> profile = new LinkedHashMap<>();

        public boolean has(String mark) { return marks.contains(mark); }

        public int count(String prefix) {
            int n = 0;
            for (String m : marks) if (m.startsWith(prefix)) n++;
            return n;
        }

        /** Ids of the marks with this prefix, newest first. */
        public List<Long> ids(String prefix) {
            List<Long> l = new ArrayList<>();
            for (String m : marks) if (m.startsWith(prefix)) l.add(0, Long.parseLong(m.substring(prefix.length())));
            return l;
        }
    }

    /** A registered device, known by its keys. */
    public static class Device {
        public String keys, deviceId, anon, acct;
        public Map<String, Object> info = new LinkedHashMap<>();
        public final Map<String, Long> seen = new LinkedHashMap<>();
        /** Actions the server asks of this device (the login reply's action list), sent with its next login reply. */
        public final List<Map<String, Object>> actions = new ArrayList<>();
    }

    public final String base, read, host;
    public int pageSize = 10;
    public long configVer;
    long seq = 1000, acctSeq = 10000, session = 1;

    public final Map<String, Acct> accounts = new LinkedHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final List<Map<String, Object>> articles, weibao, authors, topics, groups, forums, dialogs, products,
            vendors, vendorCats, ads, expoItems, expoCats, companies;
    public final List<Map<String, Object>> threads = new ArrayList<>(), threadComments = new ArrayList<>(),
            comments = new ArrayList<>(), sysMsgs = new ArrayList<>(), feedback = new ArrayList<>(),
            events = new ArrayList<>(), applications = new ArrayList<>(), appFeedback = new ArrayList<>(),
            errorReports = new ArrayList<>(), weiboSyncs = new ArrayList<>();
    public final Map<String, Object> share, pages, expo, buzz;
    public final Map<String, Integer> searchCounts = new LinkedHashMap<>(), shareCounts = new LinkedHashMap<>();
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    public final Map<String, String> uploadTokens = new LinkedHashMap<>();
    /** The sign-in providers' stand-in users (sina, tencent) and the newest app release. */
    public final Map<String, Object> oauthUsers, release;
    /** Tokens granted by the stand-in authorize page: token to the provider user's id. */
    public final Map<String, String> oauthTokens = new LinkedHashMap<>();
    public final String assistant;

    public Store(String seedText, String base, String read, String host) {
        this.base = base;
        this.read = read;
        this.host = host;
        Map<String, Object> s = Json.obj(Json.parse(seedText.replace("{R}", read).replace("{B}", base)));
        configVer = num(s, "config_ver");
        for (Map<String, Object> u : Json.maps(s.get("users"))) {
            Acct a = new Acct();
            a.id = str(u, "account_id");
            a.name = str(u, "user_name");
            a.avatar = str(u, "user_avatar");
            a.type = (int) num(u, "account_type");
            a.has = true;
            accounts.put(a.id, a);
        }
        assistant = str(s, "assistant");
        oauthUsers = Json.obj(s.get("oauth_users"));
        release = Json.obj(s.get("release"));
        articles = Json.maps(s.get("articles"));
        weibao = Json.maps(s.get("weibao"));
        authors = Json.maps(s.get("authors"));
        topics = Json.maps(s.get("topics"));
        groups = Json.maps(s.get("groups"));
        forums = Json.maps(s.get("forums"));
        dialogs = Json.maps(s.get("dialogs"));
        products = Json.maps(s.get("products"));
        vendors = Json.maps(s.get("vendors"));
        vendorCats = Json.maps(s.get("vendor_categories"));
        ads = Json.maps(s.get("ads"));
        expo = Json.obj(s.get("expo"));
        expoItems = Json.maps(expo.get("items"));
        expoCats = Json.maps(expo.get("categories"));
        companies = Json.maps(expo.get("companies"));
        share = Json.obj(s.get("share"));
        pages = Json.obj(s.get("pages"));
        buzz = Json.obj(s.get("buzzwords"));
        for (Map<String, Object> c : Json.maps(s.get("comments")))
            comments.add(comment(num(c, "id"), str(c, "target"), num(c, "ref"), acct(str(c, "by")), null, null,
                    str(c, "content"), str(c, "add_dt"), num(c, "reply_to")));
        for (Map<String, Object> t : Json.maps(s.get("threads"))) {
            Map<String, Object> th = thread(num(t, "id"), str(t, "kind"), num(t, "ref"), acct(str(t, "by")), null,
                    str(t, "content"), str(t, "img"), str(t, "date"));
            th.put("cnt_like", num(t, "cnt_like"));
            threads.add(th);
        }
        for (Map<String, Object> c : Json.maps(s.get("thread_comments")))
            threadComments.add(threadComment(num(c, "id"), num(c, "thread_id"), acct(str(c, "by")), null,
                    str(c, "content"), str(c, "date"), num(c, "reply_to")));
        for (Map<String, Object> m : Json.maps(s.get("system_messages")))
            sysMsgs.add(map("id", num(m, "id"), "from_user", user(acct(str(m, "by")), null), "content",
                    str(m, "content"), "send_at", str(m, "send_at"), "_owner", ""));
        for (Map<String, Object> f : Json.maps(s.get("product_feedback")))
            feedback.add(feedback(num(f, "id"), num(f, "product_id"), acct(str(f, "by")), null, str(f, "content"),
                    str(f, "image"), str(f, "date")));
        // the timeline starts with the seeded threads and their comments, oldest first
        List<Map<String, Object>> seeded = new ArrayList<>();
        for (Map<String, Object> t : threads) seeded.add(map("t", t, "d", str(t, "date")));
        for (Map<String, Object> c : threadComments) seeded.add(map("c", c, "d", str(c, "date")));
        seeded.sort((a, b) -> str(a, "d").compareTo(str(b, "d")));
        for (Map<String, Object> e : seeded) {
            if (e.get("t") != null) threadEvent(Json.obj(e.get("t")));
            else commentEvent(Json.obj(e.get("c")));
        }
    }

    // ---- ids, dates ----

    public synchronized long next() { return ++seq; }

    public static String T(Date d) { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(d); }

    public static String D(Date d) { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d); }

    public static String now() { return T(new Date()); }

    public String img(String name) { return read + "img/" + name + ".png"; }

    // ---- lookups ----

    public static Map<String, Object> find(List<Map<String, Object>> l, long id) {
        for (Map<String, Object> m : l) if (num(m, "id") == id) return m;
        return null;
    }

    public Acct acct(String id) { return id == null ? null : accounts.get(id); }

    public Device device(String keys) { return keys == null ? null : devices.get(keys); }

    public Acct userOf(String keys) {
        Device d = device(keys);
        return d == null ? null : accounts.get(d.acct);
    }

    /** Copy of a stored item without its internal ("_") keys. */
    public static Map<String, Object> copy(Map<String, Object> m) {
        Map<String, Object> c = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) if (!e.getKey().startsWith("_")) c.put(e.getKey(), e.getValue());
        return c;
    }

    // ---- accounts ----

    public Acct newAcct(String name, String avatar, int type, boolean has) {
        Acct a = new Acct();
        a.id = String.valueOf(++acctSeq);
        a.name = name;
        a.avatar = avatar;
        a.type = type;
        a.has = has;
        accounts.put(a.id, a);
        return a;
    }

    /** EEBOUser shape; name/avatar override the account's when given. */
    public Map<String, Object> user(Acct a, String name) {
        if (a == null) return map("account_id", "", "user_name", name == null ? "" : name, "user_avatar", "", "account_type", 0);
        return map("account_id", a.id, "user_name", name == null || name.isEmpty() ? a.name : name, "user_avatar", a.avatar,
                "account_type", a.type);
    }

    // ---- stored item factories (used by the seed and by posts) ----

    public Map<String, Object> comment(long id, String target, long ref, Acct a, String name, String avatar, String content,
                                       String date, long replyTo) {
        Map<String, Object> c = map("id", id, "weibao_id", "weibao".equals(target) ? ref : 0, "article_id",
                "weibao".equals(target) ? 0 : ref, "user", map("account_id", a == null ? "" : a.id, "username",
                        name != null && !name.isEmpty() ? name : a == null ? "" : a.name, "avatar",
                        avatar != null && !avatar.isEmpty() ? avatar : a == null ? "" : a.avatar),
                "account_type", String.valueOf(a == null ? 0 : a.type), "content", content, "add_dt", date, "status", 0,
                "from", "android");
        c.put("_target", "weibao".equals(target) ? "weibao" : "article");
        c.put("_ref", ref);
        c.put("_reply_to", replyTo);
        return c;
    }

    public Map<String, Object> thread(long id, String kind, long ref, Acct a, String name, String content, String img,
                                      String date) {
        int[] size = pictureSize(img);
        Map<String, Object> t = map("id", id, "type", 0, "content", content, "date", date, "img", img, "img_originalurl", img,
                "img_width", size[0], "img_height", size[1], "cnt_like", 0,
                "isremoved", false, "ismore", false, "user", user(a, name));
        t.put("_kind", "dialog".equals(kind) ? "dialog" : "forum");
        t.put("_ref", ref);
        return t;
    }

    /**
     * Width and height of the picture at the URL: an upload's are read from its bytes; any other
     * image is served from placeholder.png, 200 × 120; no picture (or unreadable bytes) is 0 × 0.
     */
    int[] pictureSize(String img) {
        if (img.isEmpty()) return new int[2];
        byte[] b = uploads.get(img.replaceFirst("^https?://[^/]+/", ""));
        if (b == null) return new int[]{200, 120};
        try {
            BufferedImage i = ImageIO.read(new ByteArrayInputStream(b));
            return i == null ? new int[2] : new int[]{i.getWidth(), i.getHeight()};
        } catch (IOException e) {
            return new int[2];
        }
    }

    public Map<String, Object> threadComment(long id, long threadId, Acct a, String name, String content, String date,
                                             long replyTo) {
        Map<String, Object> c = map("id", id, "thread_id", threadId, "user", user(a, name), "isremoved", false,
                "content", content, "date", date);
        c.put("_reply_to", replyTo);
        return c;
    }

    public Map<String, Object> feedback(long id, long product, Acct a, String name, String content, String image,
                                        String date) {
        Map<String, Object> u = user(a, name);
        Map<String, Object> f = map("id", id, "content", content, "user_name", u.get("user_name"), "user_avatar",
                u.get("user_avatar"), "image_originalurl", image, "date", date);
        f.put("_product", product);
        f.put("_account", a == null ? "" : a.id);
        return f;
    }

    // ---- timeline events ----

    public Map<String, Object> threadEvent(Map<String, Object> t) {
        Map<String, Object> e = map("id", next(), "kind", "thread", "thread_id", num(t, "id"), "comment_id", 0,
                "actor", str(Json.obj(t.get("user")), "account_id"), "to", "", "date", str(t, "date"));
        events.add(e);
        return e;
    }

    /** A comment event goes to the author of the replied comment, else to the thread's author. */
    public Map<String, Object> commentEvent(Map<String, Object> c) {
        Map<String, Object> t = find(threads, num(c, "thread_id"));
        Map<String, Object> r = find(threadComments, num(c, "_reply_to"));
        String to = str(Json.obj((r != null ? r : t != null ? t : map()).get("user")), "account_id");
        String actor = str(Json.obj(c.get("user")), "account_id");
        Map<String, Object> e = map("id", next(), "kind", "comment", "thread_id", num(c, "thread_id"), "comment_id",
                num(c, "id"), "actor", actor, "to", to.equals(actor) ? "" : to, "date", str(c, "date"));
        events.add(e);
        return e;
    }

    // ---- views ----

    public Map<String, Object> article(Map<String, Object> a, Acct u) {
        Map<String, Object> v = copy(a);
        long id = num(a, "id");
        Map<String, Object> au = find(authors, num(a, "_author"));
        if (au != null) v.put("author", author(au, u, false));
        v.put("sharelink", read + "read/article/" + id + "/");
        v.put("cnt_comments", countComments("article", id));
        v.put("cnt_like", num(a, "cnt_like"));
        v.put("is_like", u != null && u.has("like:article:" + id));
        v.put("isfavorite", u != null && u.has("fav:article:" + id));
        v.put("isvideo", "video".equals(a.get("_kind")));
        v.put("isremoved", false);
        v.put("image_urls", new ArrayList<>());
        if (!v.containsKey("image_width")) { v.put("image_width", 200); v.put("image_height", 120); }
        return v;
    }

    public Map<String, Object> author(Map<String, Object> a, Acct u, boolean withArticle) {
        Map<String, Object> v = copy(a);
        long id = num(a, "id");
        List<Map<String, Object>> own = new ArrayList<>();
        for (Map<String, Object> ar : articles) if (num(ar, "_author") == id) own.add(ar);
        v.put("cnt_article", own.size());
        v.put("count_desc", own.size() + "篇文章");
        v.put("subscribe_count_desc", num(a, "cnt_subscription") + "人订阅");
        v.put("is_subscribed", u != null && u.has("sub:author:" + id));
        v.put("unread_count", 0);
        if (withArticle && !own.isEmpty()) v.put("article", article(own.get(0), u));
        return v;
    }

    public Map<String, Object> topic(Map<String, Object> t, Acct u) {
        Map<String, Object> v = copy(t);
        v.put("is_followed", u != null && u.has("sub:topic:" + num(t, "id")));
        return v;
    }

    public int countComments(String target, long ref) {
        int n = 0;
        for (Map<String, Object> c : comments) if (target.equals(c.get("_target")) && num(c, "_ref") == ref) n++;
        return n;
    }

    public List<Map<String, Object>> commentsOf(String target, long ref) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : comments) if (target.equals(c.get("_target")) && num(c, "_ref") == ref) l.add(c);
        Collections.reverse(l);
        return l;
    }

    public Map<String, Object> news(Map<String, Object> n, Acct u) {
        Map<String, Object> v = copy(n);
        long id = num(n, "id");
        v.put("cnt_comment", countComments("weibao", id));
        v.put("cnt_like", num(n, "cnt_like"));
        v.put("is_like", u != null && u.has("like:weibao:" + id));
        v.put("is_favoured", u != null && u.has("fav:weibao:" + id));
        v.put("is_removed", false);
        v.put("publish_status", true);
        v.put("share_link", read + "read/weibao/" + id + "/");
        List<Object> cl = new ArrayList<>();
        for (Map<String, Object> c : commentsOf("weibao", id)) if (cl.size() < 3) cl.add(copy(c));
        v.put("comment_list", cl);
        return v;
    }

    public List<Map<String, Object>> liveComments(long threadId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : threadComments)
            if (num(c, "thread_id") == threadId && !Json.bool(c, "isremoved")) l.add(c);
        return l;
    }

    public Map<String, Object> tweet(Map<String, Object> t, Acct u) {
        Map<String, Object> v = copy(t);
        long id = num(t, "id");
        int n = liveComments(id).size();
        v.put("cnt_comments", n);
        v.put("islike", u != null && u.has("like:thread:" + id));
        v.put("count_info", num(t, "cnt_like") + "赞 · " + n + "评论");
        return v;
    }

    public List<Map<String, Object>> threadsOf(String kind, long ref) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> t : threads)
            if (kind.equals(t.get("_kind")) && num(t, "_ref") == ref && !Json.bool(t, "isremoved")) l.add(0, t);
        return l;
    }

    public Map<String, Object> forum(Map<String, Object> f) {
        Map<String, Object> v = copy(f);
        v.put("count_info", threadsOf("forum", num(f, "id")).size() + "个话题");
        return v;
    }

    public Map<String, Object> dialog(Map<String, Object> d) {
        Map<String, Object> v = copy(d);
        v.put("count_info", threadsOf("dialog", num(d, "id")).size() + "个提问");
        if (!v.containsKey("default_content_newpost")) v.put("default_content_newpost", "");
        return v;
    }

    public Map<String, Object> product(Map<String, Object> p, Acct u) {
        Map<String, Object> v = copy(p);
        long id = num(p, "id");
        String page = read + "shopweb/product/" + id;
        v.put("url", page);
        v.put("share_link", page);
        if (!v.containsKey("shop_link")) v.put("shop_link", page + "?buy=1");
        if (!v.containsKey("submit_url")) v.put("submit_url", "");
        v.put("is_request", u != null && u.has("req:" + id));
        v.put("is_favorite", u != null && u.has("fav:shop:" + id));
        return v;
    }

    /** Dynamic (timeline item); null when its thread or comment is gone. */
    public Map<String, Object> dynamic(Map<String, Object> e, Acct u) {
        Map<String, Object> t = find(threads, num(e, "thread_id"));
        if (t == null || Json.bool(t, "isremoved")) return null;
        boolean isComment = "comment".equals(e.get("kind"));
        Map<String, Object> c = isComment ? find(threadComments, num(e, "comment_id")) : t;
        if (c == null || Json.bool(c, "isremoved")) return null;
        Map<String, Object> cu = Json.obj(c.get("user"));
        String kind = str(t, "_kind");
        long ref = num(t, "_ref");
        Map<String, Object> owner = find("dialog".equals(kind) ? dialogs : forums, ref);
        String img = isComment ? "" : str(t, "img");
        boolean mine = u != null && u.id.equals(str(cu, "account_id"));
        String eb = base + "timeline/" + num(e, "id") + "/";
        List<Object> actions = new ArrayList<>();
        actions.add(mine ? map("name", "delete", "url", eb + "delete", "body", "")
                : map("name", "reply", "url", eb + "reply", "body", ""));
        long uid = 0;
        try { uid = Long.parseLong(str(cu, "account_id")); } catch (NumberFormatException ignored) { }
        return map("id", num(e, "id"),
                "user", map("user_id", uid, "account_id", str(cu, "account_id"), "user_name", str(cu, "user_name"),
                        "user_avatar", str(cu, "user_avatar")),
                "action", isComment ? "评论了话题" : "dialog".equals(kind) ? "向嘉宾提问" : "发表了新话题",
                "action_message", owner == null ? "" : "#" + str(owner, "title") + "#",
                "date", str(e, "date"), "template", img.isEmpty() ? 1 : 2, "avatar", str(cu, "user_avatar"),
                "body", map("content", str(c, "content"), "image_url", img,
                        "link", "mamaweibao://" + kind + "/" + ref + "/thread/" + num(t, "id"),
                        "image_width", img.isEmpty() ? 0 : num(t, "img_width"),
                        "image_height", img.isEmpty() ? 0 : num(t, "img_height")),
                "action_list", actions);
    }

    /** MyMessage shape of an article/weibao comment. */
    public Map<String, Object> myMessage(Map<String, Object> c) {
        boolean w = "weibao".equals(c.get("_target"));
        Map<String, Object> item = find(w ? weibao : articles, num(c, "_ref"));
        String title = item == null ? "" : w ? str(item, "sina_text") : str(item, "title");
        if (title.length() > 30) title = title.substring(0, 30) + "…";
        return map("source_id", num(c, "id"), "weibao_id", num(c, "weibao_id"), "article_id", num(c, "article_id"),
                "status", 0, "user", c.get("user"), "article", map("id", num(c, "_ref"), "title", title),
                "account_type", str(c, "account_type"), "content", str(c, "content"), "from", "android",
                "add_dt", str(c, "add_dt"));
    }

    /** Share templates of the config: each configured source for each target. */
    public List<Object> templates(String only, boolean include) {
        List<Object> l = new ArrayList<>();
        Map<String, Object> tpl = Json.obj(share.get("templates"));
        for (String src : tpl.keySet()) {
            if (src.equals(only) != include) continue;
            for (Object target : Json.arr(share.get("targets")))
                l.add(map("target", target, "source", src, "template", tpl.get(src)));
        }
        return l;
    }

    public Map<String, Object> expoHome() {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> i : expoItems) items.add(copy(i));
        return map("expo_id", num(expo, "id"), "expo_item", items);
    }

    public Map<String, Object> expoCategories() {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> c : expoCats) l.add(copy(c));
        return map("type", "grid", "list", l);
    }
}
