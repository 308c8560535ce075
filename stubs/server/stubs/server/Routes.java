/*
 * Stand-in API server for the mamaweibao app (replaces the app's real HTTP API host,
 * api.sample-host.example): the JSON API under /1.0/ and the SNS login calls under /sns/.
 * Every reply is computed from the Store; replies use the envelope that the app's Message parses
 * ({"result","resultcode","msg","data"}, always HTTP 200), except where the app reads the fields
 * at the top level (the login reply, topic/{id}, shop/vendorlist) and the qiniu-style upload.
 */
package stubs.server;

import static stubs.server.Json.map;
import static stubs.server.Json.num;
import static stubs.server.Json.str;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import stubs.server.Store.Acct;
import stubs.server.Store.Device;

public class Routes {
    /** One request: method, path segments, query/form params, JSON body, uploaded file. */
    public static final class Req {
        public String method = "GET", keys;
        public String[] seg = new String[0];
        public final Map<String, String> q = new LinkedHashMap<>();
        public Map<String, Object> j = new LinkedHashMap<>();
        public byte[] file;
        public String fileName = "";

        /** A parameter: query or form first, then the JSON body ("" when absent). */
        public String p(String k) {
            String v = q.get(k);
            return v != null ? v : j.get(k) != null ? str(j, k) : "";
        }

        /** A pre-encoded (enc) text parameter, percent-decoded once more. */
        public String e(String k) { return Json.pct(p(k)); }

        /** The URL-decoded "content", refused (400, msg) when blank. */
        public String content(String msg) {
            String content = e("content");
            if (content.trim().isEmpty()) throw new Fail("400", msg);
            return content;
        }

        public long n(String k) {
            try { return Long.parseLong(p(k).trim()); } catch (NumberFormatException x) { return 0; }
        }

        public long id(int i) { return Long.parseLong(seg[i]); }

        /** Matches the path segments against a pattern; "*" matches any one segment. */
        public boolean is(String pattern) {
            String[] p = pattern.split("/");
            if (p.length != seg.length) return false;
            for (int i = 0; i < p.length; i++) if (!p[i].equals("*") && !p[i].equals(seg[i])) return false;
            return true;
        }
    }

    /** A logical failure, answered as {"result":false,...}. */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) { super(msg); this.code = code; }
    }

    private final Store s;

    public Routes(Store s) { this.s = s; }

    // ---- envelope and paging ----

    static Map<String, Object> ok(String msg, Object data) {
        Map<String, Object> m = map("result", true, "resultcode", "200", "msg", msg);
        if (data != null) m.put("data", data);
        return m;
    }

    static Map<String, Object> ok(Object data) { return ok("", data); }

    static Map<String, Object> fail(String code, String msg) {
        return map("result", false, "resultcode", code, "msg", msg);
    }

    /** One page of a list as the app's list wrappers parse it: p<=0 is page 1; searchid and sincetime echo the snapshot. */
    Map<String, Object> page(List<?> items, Req r) {
        int size = Math.max(1, s.pageSize);
        int p = (int) Math.max(1, r.n("p"));
        int total = items.size();
        int pages = Math.max(1, (total + size - 1) / size);
        List<Object> l = new ArrayList<>(items.subList(Math.min(total, (p - 1) * size), Math.min(total, p * size)));
        String st = r.p("st");
        return map("list", l, "p", p, "totalpage", pages, "searchid", r.n("sid") > 0 ? r.n("sid") : s.seq,
                "sincetime", st.isEmpty() || st.equals("0") ? Store.now() : st, "totalcount", total);
    }

    Acct need(Acct u) {
        if (u == null) throw new Fail("401", "请先登录");
        return u;
    }

    static Map<String, Object> need(Map<String, Object> m, String what) {
        if (m == null) throw new Fail("404", what + "不存在");
        return m;
    }

    static <T> List<T> filter(List<T> l, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (T t : l) if (p.test(t)) out.add(t);
        return out;
    }

    /** The user behind a request: header or query/body keys, else a body account id. */
    Acct user(Req r) {
        Acct u = s.userOf(r.keys != null && !r.keys.isEmpty() ? r.keys : r.p("keys"));
        if (u == null) u = s.acct(r.p("account_id"));
        if (u == null) u = s.acct(r.p("accountid"));
        return u;
    }

    // ---- account replies (un-enveloped Account root) ----

    Map<String, Object> account(Device d, String msg) {
        Acct a = s.accounts.get(d.acct);
        List<Object> ups = new ArrayList<>();
        long[] counts = {filter(s.articles, x -> !"interview".equals(x.get("_kind"))).size(), s.weibao.size(),
                filter(s.articles, x -> "video".equals(x.get("_kind"))).size(),
                filter(s.products, x -> num(x, "type") == 0).size(), filter(s.products, x -> num(x, "type") != 0).size()};
        String[] targets = {"11", "12", "13", "31", "32"};
        for (int i = 0; i < targets.length; i++) {
            Long was = d.seen.put(targets[i], counts[i]);
            ups.add(map("target", targets[i], "value", counts[i], "updated", was == null || was != counts[i]));
        }
        Map<String, Object> reply = map("result", true, "resultcode", "200", "msg", msg, "sessionid", s.session++, "config_ver", s.configVer,
                "errorlogenable", false, "errorlogsubmit", false, "sync_post", !a.sns.isEmpty(), "update_results", ups,
                "loginadresult", map("has_login_ad", !ads(1).isEmpty()),
                "resultuser", map("keys", d.keys, "account_type", a.type, "account_id", a.id, "user_name", a.name,
                        "user_avatar", a.avatar, "device_type", 2, "cnt_author", a.count("sub:author:"),
                        "cnt_topic", a.count("sub:topic:"), "cnt_favorites_weibao", a.count("fav:weibao:"),
                        "cnt_favorites_article", a.count("fav:article:"), "token", pushTopic(a),
                        "public_topic", "mmq/public", "hasaccount", a.has));
        if (!d.actions.isEmpty()) reply.put("actions", new ArrayList<Object>(d.actions));
        d.actions.clear();
        return reply;
    }

    Device knownDevice(Req r) {
        Device d = s.device(r.p("keys").isEmpty() ? r.keys : r.p("keys"));
        if (d == null) throw new Fail("401", "设备未注册或已过期");
        return d;
    }

    Map<String, Object> register(Req r) {
        Device d = new Device();
        d.keys = UUID.randomUUID().toString().replace("-", "");
        d.deviceId = r.p("deviceid");
        Device old = s.device(r.p("old_key"));
        if (old == null && !d.deviceId.isEmpty())
            for (Device x : s.devices.values()) if (d.deviceId.equals(x.deviceId)) old = x;
        if (old != null) { d.anon = old.anon; d.acct = old.acct; }
        else { d.anon = d.acct = s.newAcct("", "", 0, false).id; }
        d.info.putAll(r.j);
        s.devices.put(d.keys, d);
        return account(d, "注册成功");
    }

    /** /sns/{weibo|qweibo|qq}/login|logout */
    public Map<String, Object> sns(Req r) {
        Device d = knownDevice(r);
        String provider = r.seg[1];
        if (r.seg[2].equals("logout")) {
            d.acct = d.anon;
            return account(d, "已退出");
        }
        String uid = r.p("userid");
        if (uid.isEmpty()) throw new Fail("400", "缺少userid");
        String sns = provider + ":" + uid;
        Acct a = null;
        for (Acct x : s.accounts.values()) if (sns.equals(x.sns)) a = x;
        String name = r.e("username");
        if (a == null) {
            a = s.newAcct(name.isEmpty() ? provider + "用户" + uid : name, "", "weibo".equals(provider) ? 1
                    : "qweibo".equals(provider) ? 2 : 3, true);
            a.sns = sns;
        }
        if (!name.isEmpty()) a.name = name;
        a.avatar = r.p("useravatar").isEmpty() ? (a.avatar.isEmpty() ? s.img("avatar") : a.avatar) : r.p("useravatar");
        a.snsToken = r.p("usertoken");
        d.acct = a.id;
        return account(d, "登录成功");
    }

    /** The MQTT broker the editors' pushes go through (PushService's port, on this machine). */
    static final String BROKER = "tcp://127.0.0.1:28283";

    /** A device's own push topic, as login answers it in resultuser.token. */
    static String pushTopic(Acct a) { return "mmq/user/" + a.id; }

    /**
     * POST /push/send (the editors' side): publishes {message, uxid, ref, url}, each only when
     * given, to the topic of the device named by keys, through the broker at QoS 2.
     */
    public Map<String, Object> push(Req r) {
        try {
            Device d = knownDevice(r);
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : new String[]{"message", "uxid", "ref", "url"})
                if (!r.p(k).isEmpty()) m.put(k, k.equals("uxid") || k.equals("ref") ? (Object) r.n(k) : r.p(k));
            String topic = pushTopic(s.accounts.get(d.acct));
            MqttClient c = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
            c.connect();
            c.publish(topic, Json.write(m).getBytes(StandardCharsets.UTF_8), 2, false);
            c.disconnect();
            c.close();
            return ok("已推送", map("topic", topic, "payload", m));
        } catch (MqttException e) {
            return fail("503", "推送服务不可用：" + e.getMessage());
        }
    }

    /**
     * The providers' authorize pages (Sina oauth2/authorize, Tencent cgi-bin/oauth2/authorize, implicit
     * grant): the provider's stand-in user grants at once; the answer is the redirect to redirect_uri
     * with a new token in the fragment, or null for a request without client_id, redirect_uri or
     * response_type=token.
     */
    public String authorize(Req r) {
        String back = r.p("redirect_uri");
        if (back.isEmpty() || r.p("client_id").isEmpty() || !"token".equals(r.p("response_type"))) return null;
        boolean sina = r.seg[0].equals("oauth2");
        Map<String, Object> u = Json.obj(s.oauthUsers.get(sina ? "sina" : "tencent"));
        String token = UUID.randomUUID().toString().replace("-", ""), life = String.valueOf(30L * 24 * 3600);
        s.oauthTokens.put(token, str(u, sina ? "uid" : "openid"));
        Map<String, Object> f = sina
                ? map("access_token", token, "remind_in", life, "expires_in", life, "uid", str(u, "uid"), "userName", str(u, "name"))
                : map("access_token", token, "expires_in", life, "refresh_token", "r" + token, "openid", str(u, "openid"),
                        "openkey", "k" + token, "name", str(u, "name"), "nick", str(u, "nick"), "state", r.p("state"));
        StringBuilder b = new StringBuilder(back).append('#');
        for (Map.Entry<String, Object> e : f.entrySet()) {
            try {
                b.append(e.getKey()).append('=').append(java.net.URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8")).append('&');
            } catch (java.io.UnsupportedEncodingException x) {
                throw new IllegalStateException(x);
            }
        }
        return b.substring(0, b.length() - 1);
    }

    /** release/a: the newest release of the app (CheckVersion compares its version_code). */
    public Map<String, Object> release() {
        return ok(Store.copy(s.release));
    }

    // ---- the API tree ----

    public Map<String, Object> api(Req r) {
        try {
            Object o = route(r, user(r));
            if (o == null) return fail("404", "无此接口: " + String.join("/", r.seg));
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
            return m;
        } catch (NumberFormatException e) {
            return fail("400", "参数错误: " + e.getMessage());
        }
    }

    List<Object> ads(long pos) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> a : s.ads) if (num(a, "positionid") == pos) l.add(Store.copy(a));
        return l;
    }

    List<Object> arts(List<Map<String, Object>> l, Acct u) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : l) out.add(s.article(a, u));
        return out;
    }

    List<Object> newsList(List<Map<String, Object>> l, Acct u) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> n : l) out.add(s.news(n, u));
        return out;
    }

    List<Object> authorList(List<Map<String, Object>> l, Acct u) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : l) out.add(s.author(a, u, true));
        return out;
    }

    List<Map<String, Object>> byIds(List<Map<String, Object>> l, List<Long> ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (long id : ids) { Map<String, Object> m = Store.find(l, id); if (m != null) out.add(m); }
        return out;
    }

    static boolean has(Map<String, Object> m, String kw, String... keys) {
        for (String k : keys) if (str(m, k).toLowerCase(Locale.ROOT).contains(kw.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    /** Toggles a mark; fails when it is already in the asked state. */
    void mark(Acct u, String mark, boolean on, String already) {
        if (u.has(mark) == on) throw new Fail("409", already);
        if (on) u.marks.add(mark); else u.marks.remove(mark);
    }

    Object route(Req r, Acct u) {
        String k0 = r.seg.length > 0 ? r.seg[0] : "";
        // account, config, feedback, profile
        if (r.is("account/registerandroid")) return register(r);
        if (r.is("account/login") || r.is("account/session")) {
            Device d = knownDevice(r);
            d.info.put("conn", r.p("conn"));
            d.info.put("source", r.p("source"));
            return account(d, "登录成功");
        }
        if (r.is("account/getconfig")) {
            Map<String, Object> c = map("share_templates", s.templates("apprecommend", false),
                    "recommendappshare_templates", s.templates("apprecommend", true),
                    "commentshare_templates", s.templates("comment", true), "expo_homepage", s.expoHome(),
                    "expo_category_list", s.expoCategories());
            for (String key : new String[]{"sinaappkey", "sinaappcallback", "weibo_account_sina", "weibo_account_qq"})
                c.put(key, s.share.get(key));
            ((List<?>) c.get("share_templates")).removeIf(t -> "comment".equals(((Map<?, ?>) t).get("source")));
            return ok(c);
        }
        if (r.is("account/appupdate")) {
            Device old = s.device(r.p("oldkeys")), d = s.device(r.p("keys"));
            if (old == null || d == null) throw new Fail("404", "设备不存在");
            d.acct = old.acct;
            return ok("升级成功", null);
        }
        if (r.is("feedback/post")) {
            String content = r.content("反馈内容不能为空");
            s.appFeedback.add(map("id", s.next(), "content", content, "contact", r.e("contact"),
                    "account_id", u == null ? "" : u.id, "date", Store.now()));
            return ok("感谢您的反馈", null);
        }
        if (r.is("feedback/upload")) {
            s.errorReports.add(map("content", r.p("content"), "ver", r.p("ver"), "date", Store.now()));
            return ok(null);
        }
        if (r.is("profile/personInfo")) return ok(need(u).profile);
        if (r.is("profile/personinfo/post")) {
            Map<String, Object> p = need(u).profile;
            p.put("name", r.e("name"));
            p.put("address", r.e("address"));
            p.put("tel", r.p("tel"));
            p.put("baby_gender", r.n("baby_gender"));
            p.put("baby_birth_date", r.p("baby_birth_date"));
            return ok("保存成功", p);
        }
        // ads
        if (r.is("ad/start")) {
            List<Object> l = ads(r.n("positionid") == 0 ? 1 : r.n("positionid"));
            return l.isEmpty() ? fail("404", "暂无广告") : ok(l.get(0));
        }
        if (r.is("ad/banner")) return ok(map("adlist", ads(r.n("positionid"))));
        if (r.is("ad/line")) {
            List<Object> l = ads(r.n("positionid"));
            return l.isEmpty() ? fail("404", "暂无广告") : ok(l.get(0));
        }
        if (r.is("ad/download_startup")) return ok(map("list", ads(1)));
        // articles, groups, authors, topics
        if (r.is("article/*")) return ok(s.article(need(Store.find(s.articles, r.id(1)), "文章"), u));
        if (r.is("articlelist")) return ok(page(arts(filter(s.articles, a -> !"interview".equals(a.get("_kind"))), u), r));
        if (r.is("articlelist/video")) return ok(page(arts(filter(s.articles, a -> "video".equals(a.get("_kind"))), u), r));
        if (r.is("articlelist/interview"))
            return ok(page(arts(filter(s.articles, a -> "interview".equals(a.get("_kind"))), u), r));
        if (r.is("articlelist/interest")) {
            List<Long> tids = u == null ? new ArrayList<>() : u.ids("sub:topic:");
            List<Map<String, Object>> l = filter(s.articles, a -> {
                for (long t : tids) if (has(a, str(Store.find(s.topics, t), "word"), "tags", "title")) return true;
                return tids.isEmpty();
            });
            return ok(page(arts(l, u), r));
        }
        if (r.is("articlelist/group/*") || r.is("group/*/articlelist")) {
            long g = r.id(r.seg[0].equals("group") ? 1 : 2);
            Map<String, Object> grp = need(Store.find(s.groups, g), "专题");
            Map<String, Object> pg = page(arts(filter(s.articles, a -> num(a, "_group") == g), u), r);
            pg.put("id", g);
            if (r.seg[0].equals("articlelist")) return ok(pg);
            return ok(map("id", g, "title", str(grp, "title"), "article_list", pg));
        }
        if (r.is("articlelist/exponews/*")) {
            long e = r.id(2);
            return ok(page(arts(filter(s.articles, a -> num(a, "_expo") == e), u), r));
        }
        if (r.is("author/*/articlelist")) {
            long a = r.id(1);
            Map<String, Object> pg = page(arts(filter(s.articles, x -> num(x, "_author") == a), u), r);
            pg.put("id", a);
            return ok(pg);
        }
        if (r.is("articlelist/favorites")) return ok(page(arts(byIds(s.articles, need(u).ids("fav:article:")), u), r));
        if (r.is("grouplist")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> g : s.groups) {
                Map<String, Object> v = Store.copy(g);
                long n = filter(s.articles, a -> num(a, "_group") == num(g, "id")).size();
                v.put("countinfo", n + "篇文章");
                l.add(v);
            }
            return ok(page(l, r));
        }
        if (r.is("authorlist/hot")) {
            List<Map<String, Object>> l = new ArrayList<>(s.authors);
            l.sort((a, b) -> Long.compare(num(b, "cnt_subscription"), num(a, "cnt_subscription")));
            return ok(page(authorList(l, u), r));
        }
        if (r.is("authorlist/subscribed")) return ok(page(authorList(byIds(s.authors, need(u).ids("sub:author:")), u), r));
        if (r.is("authorlist/recommend"))
            return ok(page(authorList(filter(s.authors, a -> u == null || !u.has("sub:author:" + num(a, "id"))), u), r));
        if (r.is("author/*")) return ok(s.author(need(Store.find(s.authors, r.id(1)), "作者"), u, true));
        if (r.is("author/*/subscribe") || r.is("author/*/unsubscribe")) {
            Map<String, Object> a = need(Store.find(s.authors, r.id(1)), "作者");
            boolean on = r.seg[2].equals("subscribe");
            mark(need(u), "sub:author:" + r.id(1), on, on ? "已经订阅过了" : "尚未订阅");
            a.put("cnt_subscription", Math.max(0, num(a, "cnt_subscription") + (on ? 1 : -1)));
            return ok(on ? "订阅成功" : "已取消订阅", s.author(a, u, false));
        }
        if (r.is("topiclist/recommend") || r.is("topiclist/followed")) {
            boolean f = r.seg[1].equals("followed");
            List<Map<String, Object>> l = f ? byIds(s.topics, need(u).ids("sub:topic:")) : s.topics;
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> t : l) out.add(s.topic(t, u));
            Map<String, Object> pg = page(out, r);
            pg.put("title", f ? "我关注的话题" : "推荐话题");
            pg.put("type", f ? "followed" : "recommend");
            return ok(pg);
        }
        if (r.is("topic/*")) {
            Map<String, Object> t = s.topic(need(Store.find(s.topics, r.id(1)), "话题"), u);
            t.putAll(map("result", true, "resultcode", "200", "msg", ""));
            return t;
        }
        if (r.is("topic/*/follow") || r.is("topic/*/unfollow")) {
            Map<String, Object> t = need(Store.find(s.topics, r.id(1)), "话题");
            boolean on = r.seg[2].equals("follow");
            mark(need(u), "sub:topic:" + r.id(1), on, on ? "已经关注过了" : "尚未关注");
            t.put("cnt_follow", Math.max(0, num(t, "cnt_follow") + (on ? 1 : -1)));
            return ok(on ? "关注成功" : "已取消关注", s.topic(t, u));
        }
        // weibao
        if (r.is("weibaolist")) {
            long max = r.n("max_id");
            return ok(page(newsList(filter(s.weibao, n -> max <= 0 || num(n, "id") < max), u), r));
        }
        if (r.is("weibaolist/favorites")) return ok(page(newsList(byIds(s.weibao, need(u).ids("fav:weibao:")), u), r));
        if (r.is("weibao/*")) return ok(s.news(need(Store.find(s.weibao, r.id(1)), "微报"), u));
        if (r.is("favorites/*/*/add") || r.is("favorites/*/*/delete")) {
            boolean w = r.seg[1].equals("weibao");
            need(Store.find(w ? s.weibao : s.articles, r.id(2)), w ? "微报" : "文章");
            boolean on = r.seg[3].equals("add");
            mark(need(u), "fav:" + (w ? "weibao:" : "article:") + r.id(2), on, on ? "已经收藏过了" : "尚未收藏");
            return ok(on ? "收藏成功" : "已取消收藏", map("cnt_favorites_weibao", u.count("fav:weibao:"),
                    "cnt_favorites_article", u.count("fav:article:")));
        }
        // article / weibao comments and likes
        if ((k0.equals("weibao") || k0.equals("article")) && r.seg.length >= 3) {
            Object o = comments(r, u, k0);
            if (o != null) return o;
        }
        if (r.is("thread/*/like")) {
            Map<String, Object> t = need(Store.find(s.threads, r.id(1)), "话题");
            mark(need(u), "like:thread:" + r.id(1), true, "您已经赞过了");
            t.put("cnt_like", num(t, "cnt_like") + 1);
            return ok("赞成功", map("cnt_like", t.get("cnt_like")));
        }
        if (r.is("user/commentlist") || r.is("reply/commentlist")) {
            Acct me = need(u);
            List<Object> l = new ArrayList<>();
            boolean mine = k0.equals("user");
            for (int i = s.comments.size() - 1; i >= 0; i--) {
                Map<String, Object> c = s.comments.get(i);
                Map<String, Object> to = Store.find(s.comments, num(c, "_reply_to"));
                String who = str(Json.obj((mine ? c : to == null ? map() : to).get("user")), "account_id");
                if (me.id.equals(who)) l.add(s.myMessage(c));
            }
            return ok(page(l, r));
        }
        // forums, dialogs, threads
        if (r.is("forum/list")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> f : s.forums) l.add(s.forum(f));
            return ok(l);
        }
        if (r.is("dialog/list")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> d : s.dialogs) l.add(s.dialog(d));
            return ok(l);
        }
        if (r.is("forum/*/info")) return ok(s.forum(need(Store.find(s.forums, r.id(1)), "圈子")));
        if (r.is("dialog/*/info")) return ok(s.dialog(need(Store.find(s.dialogs, r.id(1)), "访谈")));
        if ((k0.equals("forum") || k0.equals("dialog")) && r.seg.length >= 3 && !r.seg[1].equals("thread")
                && !r.seg[1].equals("share")) {
            Object o = threads(r, u, k0);
            if (o != null) return o;
        }
        if (r.is("dialog/thread/comment/*/delete") || r.is("forum/thread/comment/*/delete")) {
            Map<String, Object> c = need(Store.find(s.threadComments, r.id(3)), "评论");
            Map<String, Object> t = Store.find(s.threads, num(c, "thread_id"));
            String me = need(u).id;
            if (!me.equals(str(Json.obj(c.get("user")), "account_id"))
                    && (t == null || !me.equals(str(Json.obj(t.get("user")), "account_id"))))
                throw new Fail("403", "只能删除自己的评论");
            c.put("isremoved", true);
            return ok("删除成功", null);
        }
        if (r.is("thread/syncweibo")) {
            Map<String, Object> t = need(Store.find(s.threads, r.n("thread_id")), "话题");
            t.put("_weibo", r.e("blog_content"));
            s.weiboSyncs.add(map("thread_id", r.n("thread_id"), "blog_content", r.e("blog_content")));
            return ok("同步成功", null);
        }
        // timeline
        if (k0.equals("timeline")) return timeline(r, u);
        // search
        if (k0.equals("search")) return search(r, u);
        // products
        if (k0.equals("trialproduct") || k0.equals("shopitem")) {
            Object o = products(r, u, k0);
            if (o != null) return o;
        }
        // vendors
        if (r.is("shop/vendorlisthome")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : s.vendorCats) {
                Map<String, Object> v = Store.copy(c);
                if (!"web".equals(c.get("type"))) v.put("link", s.base + "shop/category/" + num(c, "id") + "/vendorlist");
                l.add(v);
            }
            return ok(map("category_list", l, "lon", r.p("lon"), "lat", r.p("lat")));
        }
        if (r.is("shop/category/*/vendorlist")) {
            long c = r.id(2);
            need(Store.find(s.vendorCats, c), "分类");
            return ok(map("shop_brand_list", vendors(filter(s.vendors, v -> num(v, "_category") == c))));
        }
        if (r.is("shop/vendorlist")) return map("result", true, "shop_brand_list", vendors(s.vendors));
        // expo
        if (k0.equals("expo")) return expo(r, u);
        // uploads
        if (r.is("upload/token")) {
            String name = r.p("pic_name").replaceAll("[^A-Za-z0-9._-]", "");
            String key = "up/" + s.next() + "_" + (name.isEmpty() ? "image.jpg" : name);
            String token = UUID.randomUUID().toString();
            s.uploadTokens.put(token, key);
            return ok(map("host", s.host, "res_key", key, "upload_token", token, "ticket_type", r.p("ticket_type")));
        }
        // share counters
        if (r.seg.length == 4 && r.seg[1].equals("share")) return share(r, k0, r.id(2), r.seg[3]);
        if (r.is("apprecommend/share")) return share(r, "apprecommend", 0, r.p("to"));
        return null;
    }

    List<Object> vendors(List<Map<String, Object>> l) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> v : l) {
            Map<String, Object> c = Store.copy(v);
            c.put("url", s.read + "shopweb/vendor/" + num(v, "id"));
            out.add(c);
        }
        return out;
    }

    static String sinaDate(String text) {
        // The zone word is dropped before parsing: parsing zone names loads every zone's names (tens of seconds)
        String t = text.trim().replaceAll("^(\\w{3} \\w{3} \\d{1,2} [\\d:]+) \\S+ (\\d{4})$", "$1 $2");
        for (String f : new String[]{"EEE MMM d HH:mm:ss yyyy", "yyyy-MM-dd"}) {
            try { return Store.D(new SimpleDateFormat(f, Locale.ENGLISH).parse(t)); } catch (Exception ignored) { }
        }
        return "";
    }

    /** {weibao|article}/{id}/commentlist, comment/post, comment/reply, comment/delete, like */
    Object comments(Req r, Acct u, String target) {
        boolean w = target.equals("weibao");
        List<Map<String, Object>> items = w ? s.weibao : s.articles;
        if (r.is("*/*/commentlist")) {
            need(Store.find(items, r.id(1)), w ? "微报" : "文章");
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : s.commentsOf(target, r.id(1))) l.add(Store.copy(c));
            return ok(page(l, r));
        }
        if (r.is("*/*/like")) {
            Map<String, Object> it = need(Store.find(items, r.id(1)), w ? "微报" : "文章");
            mark(need(u), "like:" + target + ":" + r.id(1), true, "您已经赞过了");
            it.put("cnt_like", num(it, "cnt_like") + 1);
            return ok("赞成功", map("cnt_like", it.get("cnt_like")));
        }
        if (r.is("*/*/comment/post") || r.is("*/*/comment/reply")) {
            need(Store.find(items, r.id(1)), w ? "微报" : "文章");
            String content = r.content("评论内容不能为空");
            long reply = r.seg[3].equals("reply") ? r.n("commentid") : 0;
            if (reply != 0) need(Store.find(s.comments, reply), "评论");
            String avatar = r.p("avtar").isEmpty() ? r.p("avatar") : r.p("avtar");
            Map<String, Object> c = s.comment(s.next(), target, r.id(1), u, r.e("username"), avatar, content,
                    Store.now(), reply);
            if (r.n("sinacomment_id") != 0) {
                c.put("sinacomment_id", r.n("sinacomment_id"));
                String d = sinaDate(r.p("sinacomment_created_dt"));
                if (!d.isEmpty()) c.put("sinacomment_created_dt", d);
            }
            s.comments.add(c);
            return ok(reply != 0 ? "回复成功" : "评论成功", Store.copy(c));
        }
        if (r.is("*/*/comment/delete")) {
            long id = r.id(1);
            Map<String, Object> c = Store.find(s.comments, id);
            String me = need(u).id;
            if (c == null) {
                // SystemMessageAdapter deletes private messages through the article path
                Map<String, Object> m = Store.find(s.sysMsgs, id);
                if (m == null || !me.equals(m.get("_owner"))) throw new Fail("404", "评论不存在");
                s.sysMsgs.remove(m);
                return ok("删除成功", null);
            }
            if (!me.equals(str(Json.obj(c.get("user")), "account_id"))) throw new Fail("403", "只能删除自己的评论");
            s.comments.remove(c);
            return ok("删除成功", null);
        }
        return null;
    }

    /** {forum|dialog}/{id}/threadlist, thread/post, thread/{tid}/info|postcomment|replycomment|comments */
    Object threads(Req r, Acct u, String kind) {
        boolean dialog = kind.equals("dialog");
        Map<String, Object> owner = need(Store.find(dialog ? s.dialogs : s.forums, r.id(1)), dialog ? "访谈" : "圈子");
        if (r.is("*/*/threadlist")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> t : s.threadsOf(kind, r.id(1))) l.add(s.tweet(t, u));
            return ok(page(l, r));
        }
        if (r.is("*/*/thread/post")) {
            if (Json.bool(owner, "closed_newpost")) throw new Fail("403", "该访谈已停止提问");
            String content = r.content("内容不能为空");
            String name = Json.bool(r.j, "anonymous") ? "匿名妈妈" : r.e("user_name");
            Map<String, Object> t = s.thread(s.next(), kind, r.id(1), u, name, content, r.p("upload_image"), Store.now());
            s.threads.add(t);
            s.threadEvent(t);
            return ok("发表成功", map("id", t.get("id")));
        }
        if (r.seg.length != 5 || !r.seg[2].equals("thread")) return null;
        Map<String, Object> t = need(Store.find(s.threads, r.id(3)), "话题");
        if (r.is("*/*/thread/*/info")) {
            Map<String, Object> v = s.tweet(t, u);
            List<Object> cl = new ArrayList<>();
            List<Map<String, Object>> live = s.liveComments(r.id(3));
            for (int i = live.size() - 1; i >= 0; i--) cl.add(Store.copy(live.get(i)));
            v.put("comments", cl);
            return ok(v);
        }
        if (r.is("*/*/thread/*/comments")) {
            List<Object> l = new ArrayList<>();
            List<Map<String, Object>> live = s.liveComments(r.id(3));
            for (int i = live.size() - 1; i >= 0; i--) l.add(Store.copy(live.get(i)));
            return ok(page(l, r));
        }
        if (r.is("*/*/thread/*/postcomment") || r.is("*/*/thread/*/replycomment")) {
            String content = r.content("评论内容不能为空");
            long reply = r.seg[4].equals("replycomment") ? r.n("commentid") : 0;
            String name = r.e("user_name").isEmpty() ? r.e("username") : r.e("user_name");
            Map<String, Object> c = s.threadComment(s.next(), num(t, "id"), u, name, content, Store.now(), reply);
            s.threadComments.add(c);
            s.commentEvent(c);
            return ok(reply != 0 ? "回复成功" : "评论成功", Store.copy(c));
        }
        return null;
    }

    Object timeline(Req r, Acct u) {
        if (r.is("timeline/all") || r.is("timeline/my") || r.is("timeline/message")) {
            String which = r.seg[1];
            Acct me = which.equals("all") ? u : need(u);
            List<Object> l = new ArrayList<>();
            for (int i = s.events.size() - 1; i >= 0; i--) {
                Map<String, Object> e = s.events.get(i);
                if (which.equals("my") && !me.id.equals(e.get("actor"))) continue;
                if (which.equals("message") && !me.id.equals(e.get("to"))) continue;
                Map<String, Object> d = s.dynamic(e, me);
                if (d != null) l.add(d);
            }
            return ok(page(l, r));
        }
        if (r.is("timeline/privatemessage/1")) {
            Acct me = need(u);
            List<Object> l = new ArrayList<>();
            for (int i = s.sysMsgs.size() - 1; i >= 0; i--) {
                Map<String, Object> m = s.sysMsgs.get(i);
                if ("".equals(m.get("_owner")) || me.id.equals(m.get("_owner"))) l.add(Store.copy(m));
            }
            // page 1 holds the newest messages; each page is in chat order, oldest first
            Map<String, Object> pg = page(l, r);
            java.util.Collections.reverse((List<?>) pg.get("list"));
            return ok(pg);
        }
        if (r.is("timeline/privatemessage/1/send")) {
            Acct me = need(u);
            String content = r.content("内容不能为空");
            Map<String, Object> m = map("id", s.next(), "from_user", s.user(me, r.e("user_name")), "to_user",
                    s.user(s.acct(s.assistant), null), "content", content, "send_at", Store.now(), "_owner", me.id);
            s.sysMsgs.add(m);
            return ok("发送成功", Store.copy(m));
        }
        if (r.is("timeline/*/delete") || r.is("timeline/*/reply")) {
            Acct me = need(u);
            Map<String, Object> e = need(Store.find(s.events, r.id(1)), "动态");
            boolean isComment = "comment".equals(e.get("kind"));
            Map<String, Object> t = need(Store.find(s.threads, num(e, "thread_id")), "话题");
            Map<String, Object> c = isComment ? need(Store.find(s.threadComments, num(e, "comment_id")), "评论") : t;
            if (r.seg[2].equals("delete")) {
                if (!me.id.equals(e.get("actor"))) throw new Fail("403", "只能删除自己的动态");
                c.put("isremoved", true);
                s.events.remove(e);
                return ok("删除成功", null);
            }
            String content = r.content("回复内容不能为空");
            Map<String, Object> rc = s.threadComment(s.next(), num(t, "id"), me, r.e("user_name"), content,
                    Store.now(), isComment ? num(c, "id") : 0);
            s.threadComments.add(rc);
            s.commentEvent(rc);
            return ok("回复成功", Store.copy(rc));
        }
        return null;
    }

    Object search(Req r, Acct u) {
        if (r.is("search/buzzwords")) {
            String type = r.p("type").isEmpty() ? "3" : r.p("type");
            List<String> words = new ArrayList<>();
            for (Object w : Json.arr(s.buzz.get(type))) words.add(String.valueOf(w));
            for (String k : s.searchCounts.keySet())
                if (k.startsWith(type + ":") && !words.contains(k.substring(2))) words.add(k.substring(2));
            List<String> sorted = new ArrayList<>(words);
            sorted.sort((a, b) -> s.searchCounts.getOrDefault(type + ":" + b, 0) - s.searchCounts.getOrDefault(type + ":" + a, 0));
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < sorted.size() && i < 10; i++) l.add(map("id", i + 1, "word", sorted.get(i)));
            return ok(map("keyword", l));
        }
        String kw = Json.pct(r.p("keyword")).trim();
        if (kw.isEmpty()) throw new Fail("400", "请输入关键词");
        String type = r.is("search/weibao") ? "2" : "3";
        s.searchCounts.merge(type + ":" + kw, 1, Integer::sum);
        Map<String, Object> pg;
        if (r.is("search/article"))
            pg = page(arts(filter(s.articles, a -> has(a, kw, "title", "abstract", "tags", "_body")), u), r);
        else if (r.is("search/weibao")) pg = page(newsList(filter(s.weibao, n -> has(n, kw, "sina_text", "word_list")), u), r);
        else if (r.is("search/author")) pg = page(authorList(filter(s.authors, a -> has(a, kw, "display_name", "intro", "tags")), u), r);
        else if (r.is("search/trinity")) {
            List<Object> topics = new ArrayList<>();
            for (Map<String, Object> t : filter(s.topics, t -> has(t, kw, "word"))) topics.add(s.topic(t, u));
            pg = page(topics, r);
            pg.put("articles", arts(filter(s.articles, a -> has(a, kw, "title", "tags")), u));
            pg.put("authors", authorList(filter(s.authors, a -> has(a, kw, "display_name", "tags")), u));
        } else return null;
        long n = num(pg, "totalcount");
        pg.put("status", n > 0);
        pg.put("message", n > 0 ? "找到" + n + "条与“" + kw + "”相关的结果" : "没有找到与“" + kw + "”相关的结果");
        pg.put("type", r.is("search/weibao") ? "103" : "100");
        pg.put("keyword", kw);
        return ok(pg);
    }

    Object products(Req r, Acct u, String kind) {
        boolean trial = kind.equals("trialproduct");
        if (r.is("*/list")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> p : s.products) if ((num(p, "type") == 0) == trial) l.add(s.product(p, u));
            return ok(page(l, r));
        }
        if (r.is("shopitem/favorite/list")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> p : byIds(s.products, need(u).ids("fav:shop:"))) l.add(s.product(p, u));
            return ok(page(l, r));
        }
        if (r.is("*/*/info")) return ok(s.product(need(Store.find(s.products, r.id(1)), "商品"), u));
        if (r.is("shopitem/*/favorite") || r.is("shopitem/*/unfavorite")) {
            need(Store.find(s.products, r.id(1)), "商品");
            boolean on = r.seg[2].equals("favorite");
            mark(need(u), "fav:shop:" + r.id(1), on, on ? "已经收藏过了" : "尚未收藏");
            return ok(on ? "收藏成功" : "已取消收藏", null);
        }
        if (r.is("trialproduct/request")) {
            Acct me = need(u);
            Map<String, Object> p = need(Store.find(s.products, r.n("product_id")), "试用品");
            if (num(p, "status") != 0) throw new Fail("403", num(p, "status") == 3 ? "试用尚未开始" : "试用已结束");
            String name = r.e("name"), address = r.e("address"), tel = r.p("tel");
            if (name.trim().isEmpty() || address.trim().isEmpty() || tel.trim().isEmpty())
                throw new Fail("400", "请填写姓名、地址和电话");
            mark(me, "req:" + num(p, "id"), true, "您已经申请过了");
            s.applications.add(map("id", s.next(), "product_id", num(p, "id"), "account_id", me.id, "name", name,
                    "address", address, "tel", tel, "baby_gender", r.n("baby_gender"), "baby_birth_date",
                    r.p("baby_birth_date"), "account_name", r.e("account_name"), "date", Store.now()));
            return ok("申请成功，请等待审核", s.product(p, me));
        }
        if (r.is("*/feedback/post")) {
            Map<String, Object> p = need(Store.find(s.products, r.n("product_id")), "商品");
            String content = r.e("content");
            if (content.trim().isEmpty() && r.p("upload_image").isEmpty()) throw new Fail("400", "内容不能为空");
            Map<String, Object> f = s.feedback(s.next(), num(p, "id"), u, r.e("user_name"), content,
                    r.p("upload_image"), Store.now());
            s.feedback.add(f);
            return ok("发表成功", Store.copy(f));
        }
        if (r.is("*/*/feedbacklist")) {
            long id = r.id(1);
            need(Store.find(s.products, id), "商品");
            List<Object> l = new ArrayList<>();
            for (int i = s.feedback.size() - 1; i >= 0; i--)
                if (num(s.feedback.get(i), "_product") == id) l.add(Store.copy(s.feedback.get(i)));
            return ok(page(l, r));
        }
        if (r.is("*/feedback/syncWeibo")) {
            Map<String, Object> f = need(Store.find(s.feedback, r.n("product_feedback_id")), "心得");
            f.put("_weibo", r.e("blog_content"));
            s.weiboSyncs.add(map("product_feedback_id", r.n("product_feedback_id"), "blog_content", r.e("blog_content")));
            return ok("同步成功", null);
        }
        return null;
    }

    Object expo(Req r, Acct u) {
        if (r.is("expo/homepage")) return ok(s.expoHome());
        if (r.is("expo/categoryList")) {
            if (r.n("expo_id") != num(s.expo, "id")) throw new Fail("404", "展会不存在");
            return ok(s.expoCategories());
        }
        long cat = r.n("category_id");
        String kw = Json.pct(r.p("keyword")).trim();
        List<Map<String, Object>> l;
        if (r.is("expo/CompanyListByFavorite")) l = byIds(s.companies, need(u).ids("fav:company:"));
        else if (r.is("expo/CompanyListByCategory")) l = filter(s.companies, c -> num(c, "_category") == cat);
        else if (r.is("expo/companylist")) l = s.companies;
        else if (r.is("expo/searchcompany") || r.is("expo/SearchCompanyWithCategory")) {
            boolean byCat = r.seg[1].equals("SearchCompanyWithCategory");
            l = filter(s.companies, c -> (!byCat || num(c, "_category") == cat)
                    && has(c, kw, "company_name", "company_brand", "company_product", "expo_no"));
        } else return null;
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : l) {
            Map<String, Object> v = Store.copy(c);
            v.put("url", s.read + "expo/company/" + num(c, "id"));
            v.put("is_favorite", u != null && u.has("fav:company:" + num(c, "id")));
            out.add(v);
        }
        return ok(page(out, r));
    }

    /** Share counters: {kind}/share/{id}/{target}; the reply carries a Share (mail text) for the item. */
    Object share(Req r, String kind, long id, String target) {
        String title, text, link;
        Map<String, Object> it;
        switch (kind) {
            case "weibao": case "relater":
                it = need(Store.find(s.weibao, id), "微报");
                Map<String, Object> rl = Json.obj(it.get("read_later"));
                title = kind.equals("relater") && !str(rl, "title").isEmpty() ? str(rl, "title") : "妈妈圈微报";
                text = kind.equals("relater") ? str(rl, "text") : str(it, "sina_text");
                link = s.read + "read/weibao/" + id + "/";
                break;
            case "article":
                it = need(Store.find(s.articles, id), "文章");
                title = str(it, "title"); text = str(it, "abstract"); link = s.read + "read/article/" + id + "/";
                break;
            case "dialog": case "forum":
                it = need(Store.find(kind.equals("dialog") ? s.dialogs : s.forums, id), "内容");
                title = str(it, "title"); text = str(it, "description"); link = str(it, "share_link");
                break;
            case "trialproduct": case "shopitem":
                it = need(Store.find(s.products, id), "商品");
                title = str(it, "name"); text = str(it, "intro"); link = s.read + "shopweb/product/" + id;
                break;
            case "apprecommend":
                title = "妈妈圈微报"; text = "推荐一款妈妈们都在用的应用：妈妈圈微报"; link = s.read + "page/about/";
                break;
            default:
                return null;
        }
        String key = kind + ":" + id + ":" + target;
        s.shareCounts.merge(key, 1, Integer::sum);
        return ok("", map("enable", true, "config_ver", s.configVer, "source", kind, "target", target, "subject", title,
                "body", text + " " + link, "sharelink", link, "count", s.shareCounts.get(key)));
    }

    /** The qiniu-style upload: multipart fields key, token and the file part; stores the bytes. */
    public Map<String, Object> upload(Req r) {
        String key = r.p("key");
        String expected = s.uploadTokens.get(r.p("token"));
        if (expected == null) return map("result", false, "error", "invalid upload token");
        if (key.isEmpty()) key = expected;
        if (r.file == null || r.file.length == 0) return map("result", false, "error", "no file part");
        s.uploads.put(key, r.file);
        String hash;
        try {
            StringBuilder b = new StringBuilder();
            // The hash is the lowercase hex SHA-1 of the whole file. Qiniu's own upload reply
            // differs: there the hash is its etag, in URL-safe Base64.
            for (byte x : MessageDigest.getInstance("SHA-1").digest(r.file)) b.append(String.format("%02x", x));
            hash = b.toString();
        } catch (Exception e) {
            hash = "";
        }
        return map("result", true, "key", key, "hash", hash, "url", "http://" + s.host + "/" + key);
    }

    /** Toggles an expo company in the favourites of the user (from the company page). */
    public boolean toggleCompany(String keys, long id) {
        Acct u = s.userOf(keys);
        if (u == null || Store.find(s.companies, id) == null) return false;
        String m = "fav:company:" + id;
        if (!u.marks.remove(m)) u.marks.add(m);
        return true;
    }
}
