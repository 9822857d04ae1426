/*
 * Stand-in for the app's backend, which can't be had: the HTTP API that ApiManager and CandyWorldApi
 * call (/candybookapp/*.aspx, image recognition, the task result upload), the AR package zips and
 * images it hands out, and CandyWorld's push socket that SocketManager reads. Plain JDK, all data
 * in memory, seeded by Seed from the files in this folder. Login codes are "sent" by printing them.
 * Start: java -cp <classes> server.Server [httpPort] [socketPort]   (defaults 8080 and 10010)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Server {
    static final int PAGE = 10;

    final File dir;
    final HttpServer http;
    final ServerSocket push;
    final Random random = new Random();
    int nextId = 100;

    // users by userid; devices: udid -> userid of the logged-in user; outbox: mobile -> code sent
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<String, String> devices = new HashMap<>();
    final Map<String, String> outbox = new HashMap<>();
    final List<Map<String, Object>> articles = new ArrayList<>();
    final List<Map<String, Object>> comments = new ArrayList<>();
    final List<Map<String, Object>> products = new ArrayList<>();
    final List<Map<String, Object>> arProducts = new ArrayList<>();
    final Map<String, Map<String, Object>> arEntries = new HashMap<>();
    final Map<String, List<Map<String, Object>>> barrages = new HashMap<>();
    final List<Map<String, Object>> notices = new ArrayList<>();
    // files served under /img/ and /ar/: name -> bytes
    final Map<String, byte[]> files = new HashMap<>();
    // push events: {seq, userid, kind}; lastSeq: udid -> last seq told to that device
    final List<long[]> events = new ArrayList<>();
    final List<String> eventUsers = new ArrayList<>();
    final Map<String, Long> lastSeq = new HashMap<>();
    final CandyWorld candyWorld = new CandyWorld(this);

    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("stubs/server"), args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 10010);
        System.out.println("HTTP on port " + server.httpPort() + ", push socket on port " + server.socketPort());
    }

    /** Port 0 takes a free port. Both listen on the loopback address only. */
    public Server(File dir, int httpPort, int socketPort) throws IOException {
        this.dir = dir;
        Seed.load(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        push = new ServerSocket(socketPort, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptPush, "push");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int socketPort() {
        return push.getLocalPort();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** One request: its text parameters (query, form or multipart), uploaded parts and raw body. */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> parts = new HashMap<>();
        byte[] body;
        String base, udid;
        Map<String, Object> user;

        String p(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Req r = new Req();
            r.base = "http://" + ex.getRequestHeaders().getFirst("Host");
            r.body = ex.getRequestBody().readAllBytes();
            parseForm(ex.getRequestURI().getRawQuery(), r.p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(r.body, StandardCharsets.UTF_8), r.p);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(r, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            }
            if (path.equals("/outbox")) {
                // the SMS gateway's stand-in: the code waiting for a mobile number, for whoever runs this server
                String code;
                synchronized (this) {
                    code = outbox.getOrDefault(r.p("mobile"), "");
                }
                send(ex, 200, "text/plain", code.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/img/") || path.startsWith("/ar/")) {
                serveFile(ex, path.substring(path.indexOf('/', 1) + 1));
                return;
            }
            Object out;
            synchronized (this) {
                r.udid = r.p.get("udid");
                String uid = r.udid == null ? null : devices.get(r.udid);
                r.user = uid == null ? null : users.get(uid);
                out = route(path, r);
            }
            if (out == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", json(out, r.base).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /** Serves a stored file, honouring "Range: bytes=N-" as DownloadManager sends it to resume. */
    void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(name);
        }
        if (data == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String type = name.endsWith(".zip") ? "application/zip" : name.endsWith(".png") ? "image/png" : "image/jpeg";
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, data);
            return;
        }
        long from = Long.parseLong(range.substring(6, range.indexOf('-')));
        if (from >= data.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        byte[] rest = new byte[data.length - (int) from];
        System.arraycopy(data, (int) from, rest, 0, rest.length);
        send(ex, 206, type, rest);
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go to the parameters, parts with a file name to parts. */
    static void parseMultipart(Req r, String boundary) {
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (!name.find()) continue;
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (part.substring(0, head).contains("filename=")) {
                r.parts.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                r.p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * JSON text of maps, lists, strings, numbers and booleans; map keys starting with "_" stay inside.
     * Links to this server's files are kept as "/img/..." or "/ar/..." and get the base the client used.
     */
    static String json(Object o, String base) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getKey().toString().startsWith("_")) continue;
                sb.append(sb.length() == 1 ? "" : ",").append(json(e.getKey(), base)).append(':').append(json(e.getValue(), base));
            }
            return sb.append('}').toString();
        }
        if (o instanceof Collection) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (Collection<?>) o) sb.append(sb.length() == 1 ? "" : ",").append(json(item, base));
            return sb.append(']').toString();
        }
        String text = o.toString().startsWith("/img/") || o.toString().startsWith("/ar/") ? base + o : o.toString();
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // ---------------------------------------------------------------- helpers for the handlers

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static Map<String, Object> ok() {
        return m("ret", "ok");
    }

    static Map<String, Object> fail(String message) {
        return m("ret", "fail", "message", message);
    }

    String newId() {
        return String.valueOf(++nextId);
    }

    /** The app reads times as the service's zone, GMT+08:00. */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date());
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The client signs its text parameters and code with md5 of "key=value" pairs in key order.
     * A udid the client does not have is hashed as the text "null".
     */
    static boolean signed(Req r, String code) {
        TreeMap<String, String> keys = new TreeMap<>(r.p);
        keys.remove("verifycode");
        keys.put("code", code);
        keys.putIfAbsent("udid", "null");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : keys.entrySet())
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        return md5(sb.toString()).equalsIgnoreCase(r.p("verifycode"));
    }

    /** Who acts: the logged-in user, else the device itself. */
    static String actor(Req r) {
        return r.user != null ? (String) r.user.get("userid") : "device:" + r.udid;
    }

    /** Newest-first list: the page after the item whose key is lastId; the first page for none. */
    static List<Map<String, Object>> page(List<Map<String, Object>> list, String key, String lastId) {
        int from = 0;
        if (lastId != null && !lastId.isEmpty() && !lastId.equals("null")) {
            from = list.size();
            for (int i = 0; i < list.size(); i++)
                if (lastId.equals(list.get(i).get(key))) from = i + 1;
        }
        return new ArrayList<>(list.subList(Math.min(from, list.size()), Math.min(from + PAGE, list.size())));
    }

    static Map<String, Object> find(Collection<Map<String, Object>> list, String key, String value) {
        for (Map<String, Object> item : list)
            if (value.equals(item.get(key))) return item;
        return null;
    }

    @SuppressWarnings("unchecked")
    static Set<String> set(Map<String, Object> item, String key) {
        return (Set<String>) item.computeIfAbsent(key, k -> new HashSet<String>());
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> item, String key) {
        return (List<Map<String, Object>>) item.computeIfAbsent(key, k -> new ArrayList<Map<String, Object>>());
    }

    /** Adds or removes who in the item's like set; false when nothing changed. */
    static boolean like(Map<String, Object> item, String who, boolean like) {
        return like ? set(item, "_likes").add(who) : set(item, "_likes").remove(who);
    }

    /** Keeps an upload; the link it returns is served under /img/. */
    String storeImage(byte[] data, String ext) {
        String name = "u" + newId() + "." + ext;
        files.put(name, data);
        return "/img/" + name;
    }

    /** Records a push event for a user: 3 a new chat, 4 a new comment. */
    void notifyUser(String userid, int kind) {
        events.add(new long[]{events.size() + 1, kind});
        eventUsers.add(userid);
    }

    // ---------------------------------------------------------------- the app's API
    // A call that reads one thing answers 404 (null here) for an id it does not know, as the app's
    // handlers take a failure for that; calls that change things answer ret "fail" with a message.

    Object route(String path, Req r) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        Object cw = candyWorld.route(name, r);
        if (cw != null) return cw;
        switch (name) {
            case "getconfig.aspx":
            case "changepushstat.aspx":
            case "datareport.aspx":
                return ok();
            case "getmobilelogincode.aspx": {
                if (!signed(r, "torvovex")) return fail("verifycode error");
                String mobile = r.p("mobile");
                if (!mobile.matches("1[0-9]{10}")) return fail("mobile error");
                String code = String.format("%04d", random.nextInt(10000));
                outbox.put(mobile, code);
                System.out.println("SMS to " + mobile + ": login code " + code);
                return ok();
            }
            case "userlogin.aspx": {
                String mobile = r.p("mobile");
                String code = outbox.get(mobile);
                if (!"mobile".equals(r.p("type")) || code == null || !code.equals(r.p("passwd")))
                    return fail("login code error");
                outbox.remove(mobile);
                Map<String, Object> user = find(users.values(), "_mobile", mobile);
                if (user == null) {
                    user = m("userid", newId(), "nickname", "用户" + mobile.substring(7), "headimageurl", "", "_mobile", mobile);
                    users.put((String) user.get("userid"), user);
                }
                if (r.udid != null) devices.put(r.udid, (String) user.get("userid"));
                Map<String, Object> out = ok();
                out.putAll(user);
                return out;
            }
            case "userlogout.aspx":
                devices.remove(r.udid);
                return ok();
            case "changeusername.aspx":
                if (r.user == null) return fail("user not login");
                if (r.p("nickname").isEmpty()) return fail("nickname empty");
                r.user.put("nickname", r.p("nickname"));
                return ok();
            case "changeuserimage.aspx": {
                if (r.user == null) return fail("user not login");
                if (r.p("image_data").isEmpty()) return fail("image empty");
                String url = storeImage(Base64.getMimeDecoder().decode(r.p("image_data")), r.p("type"));
                r.user.put("headimageurl", url);
                return m("ret", "ok", "headimgurl", url);
            }
            case "gethomepage.aspx": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> a : page(articles, "id", r.p("lastaid")))
                    out.add(m("id", a.get("id"), "imageurl", a.get("imageurl"), "name", a.get("name"),
                            "arproductid", a.get("arproductid"), "sideproductid", a.get("sideproductid"),
                            "sideproducturl", a.get("sideproducturl"), "typelist", a.get("typelist"),
                            "supportcount", String.valueOf(set(a, "_likes").size())));
                return m("articlelist", out);
            }
            case "getarticle.aspx": {
                Map<String, Object> a = find(articles, "id", r.p("aid"));
                if (a == null) return null;
                Map<String, Object> out = new LinkedHashMap<>(a);
                out.put("islike", set(a, "_likes").contains(actor(r)));
                return out;
            }
            case "likearticle.aspx": {
                Map<String, Object> a = find(articles, "id", r.p("aid"));
                if (a == null) return fail("article not found");
                like(a, actor(r), "like".equals(r.p("action")));
                return ok();
            }
            case "getcomment.aspx": {
                List<Map<String, Object>> of = new ArrayList<>();
                for (Map<String, Object> c : comments)
                    if (c.get("articleid").equals(r.p("aid"))) of.add(c);
                return m("commentlist", commentViews(page(of, "cid", r.p("lastcid")), r));
            }
            case "publishcomment.aspx":
                return publishComment(r);
            case "deletecomment.aspx": {
                if (r.user == null) return fail("user not login");
                Map<String, Object> c = find(comments, "cid", r.p("cid"));
                if (c != null && c.get("userid").equals(r.user.get("userid"))) {
                    comments.remove(c);
                    return ok();
                }
                for (Map<String, Object> parent : comments) {
                    Map<String, Object> reply = find(list(parent, "cc_list"), "ccid", r.p("ccid"));
                    if (reply != null && reply.get("userid").equals(r.user.get("userid"))) {
                        list(parent, "cc_list").remove(reply);
                        return ok();
                    }
                }
                return fail("comment not found");
            }
            case "likecomment.aspx": {
                Map<String, Object> c = find(comments, "cid", r.p("cid"));
                if (c == null) return fail("comment not found");
                like(c, actor(r), "like".equals(r.p("action")));
                return ok();
            }
            case "reportcomment.aspx":
                return find(comments, "cid", r.p("cid")) == null ? fail("comment not found") : ok();
            case "getmyreply.aspx": {
                // My comments that others replied to; reading them clears the unread count.
                if (r.user == null) return fail("user not login");
                List<Map<String, Object>> mine = new ArrayList<>();
                for (Map<String, Object> c : comments)
                    if (c.get("userid").equals(r.user.get("userid")) && !list(c, "cc_list").isEmpty()) mine.add(c);
                r.user.put("_unread", 0);
                return m("commentlist", commentViews(page(mine, "cid", r.p("lastccid")), r));
            }
            case "getunreadreplycount.aspx":
                return m("ret", "ok", "count", r.user == null ? 0 : r.user.getOrDefault("_unread", 0));
            case "getsystemmessagelist.aspx":
                return m("sm_list", page(notices, "smid", r.p("lastsmid")));
            case "GetSideProductList.aspx":
                return m("sideproductlist", page(products, "pid", r.p("lastpid")));
            case "GetSideProduct.aspx": {
                Map<String, Object> p = find(products, "pid", r.p("pid"));
                if (p == null) return null;
                Map<String, Object> out = new LinkedHashMap<>(p);
                out.put("id", p.get("pid"));
                return out;
            }
            case "getarproduct.aspx": {
                Map<String, Object> p = r.p.containsKey("qrcode") ? find(arProducts, "_qrcode", r.p("qrcode"))
                        : find(arProducts, "id", r.p("apid"));
                if (p == null) return null;
                Map<String, Object> out = ok();
                out.putAll(p);
                return out;
            }
            case "AREntry.aspx": {
                Map<String, Object> entry = arEntries.get(r.p("target"));
                return entry;
            }
            case "GetARBarrage.aspx":
                return m("barragelist", barrages.getOrDefault(r.p("aid"), new ArrayList<>()));
            case "PublishARBarrage.aspx":
                if (!signed(r, "torvovex")) return fail("verifycode error");
                if (r.p("content").isEmpty()) return fail("content empty");
                barrages.computeIfAbsent(r.p("aid"), k -> new ArrayList<>())
                        .add(0, m("content", r.p("content"), "fontcolor", "#FFFFFF", "fontsize", 16));
                return ok();
            case "CBIRSReco.aspx":
                return recognize(r);
            default:
                return null;
        }
    }

    /** A comment as the asking user sees it: like count and own like from the like set. */
    List<Object> commentViews(List<Map<String, Object>> page, Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : page) {
            Map<String, Object> view = new LinkedHashMap<>(c);
            view.put("likecount", set(c, "_likes").size());
            view.put("islike", set(c, "_likes").contains(actor(r)));
            out.add(view);
        }
        return out;
    }

    /** aid alone: a new comment; with cid: a reply to that comment; with ccid: a reply to that reply. */
    Object publishComment(Req r) {
        if (r.user == null) return fail("user not login");
        if (r.p("content").isEmpty()) return fail("content empty");
        if (find(articles, "id", r.p("aid")) == null) return fail("article not found");
        Map<String, Object> u = r.user;
        if (!r.p.containsKey("cid") && !r.p.containsKey("ccid")) {
            Map<String, Object> c = m("cid", newId(), "nickname", u.get("nickname"), "headimgurl", u.get("headimageurl"),
                    "createtime", now(), "content", r.p("content"), "cc_list", new ArrayList<Map<String, Object>>(),
                    "userid", u.get("userid"), "articleid", r.p("aid"));
            comments.add(0, c);
            Map<String, Object> out = ok();
            out.putAll(c);
            out.put("likecount", 0);
            out.put("islike", false);
            return out;
        }
        Map<String, Object> parent = null, to = null;
        for (Map<String, Object> c : comments) {
            if (c.get("cid").equals(r.p("cid"))) parent = c;
            Map<String, Object> reply = find(list(c, "cc_list"), "ccid", r.p("ccid"));
            if (reply != null) {
                parent = c;
                to = reply;
            }
        }
        if (parent == null) return fail("comment not found");
        Map<String, Object> reply = m("userid", u.get("userid"), "nickname", u.get("nickname"),
                "rnickname", to == null ? "" : to.get("nickname"), "content", r.p("content"), "ccid", newId());
        list(parent, "cc_list").add(reply);
        Map<String, Object> owner = users.get(parent.get("userid"));
        if (owner != null && owner != u) owner.merge("_unread", 1, (a, b) -> (Integer) a + (Integer) b);
        Map<String, Object> out = ok();
        out.putAll(reply);
        return out;
    }

    /**
     * Image recognition: the AR entry whose target picture (art/target_&lt;id&gt;.png) is nearest in
     * mean colour to the uploaded picture, when near enough; else a reply without entrytype.
     */
    Object recognize(Req r) {
        if (!signed(r, "candybookirs")) return fail("verifycode error");
        int[] seen = meanColour(r.parts.get("imgfile"));
        if (seen == null) return fail("image error");
        Map<String, Object> best = null;
        int bestDistance = 60;
        for (Map.Entry<String, Map<String, Object>> e : arEntries.entrySet()) {
            int[] target = meanColour(files.get("target_" + e.getKey() + ".png"));
            if (target == null) continue;
            int d = Math.abs(seen[0] - target[0]) + Math.abs(seen[1] - target[1]) + Math.abs(seen[2] - target[2]);
            if (d < bestDistance) {
                bestDistance = d;
                best = e.getValue();
            }
        }
        Map<String, Object> out = ok();
        if (best != null) out.putAll(best);
        return out;
    }

    static int[] meanColour(byte[] image) {
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(image));
            if (img == null) return null;
            long[] sum = new long[3];
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) {
                    int rgb = img.getRGB(x, y);
                    sum[0] += rgb >> 16 & 255;
                    sum[1] += rgb >> 8 & 255;
                    sum[2] += rgb & 255;
                }
            long n = (long) img.getWidth() * img.getHeight();
            return new int[]{(int) (sum[0] / n), (int) (sum[1] / n), (int) (sum[2] / n)};
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Zips the folder ar/&lt;id&gt;/ as &lt;id&gt;/... , the layout DownloadManager unpacks into its data folder. */
    static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, folder.getName() + "/");
        }
        return bytes.toByteArray();
    }

    static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] children = folder.listFiles();
        java.util.Arrays.sort(children);
        for (File f : children) {
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + f.getName());
                entry.setTime(f.lastModified());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    // ---------------------------------------------------------------- push socket

    static final Pattern HEARTBEAT = Pattern.compile("([^|]*)\\|([^|]*)\\|([0-9]+)\\|([0-9a-fA-F]{32})");

    void acceptPush() {
        while (!push.isClosed()) {
            try {
                Socket s = push.accept();
                Thread t = new Thread(() -> servePush(s), "push-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Heartbeats come unframed, "udid|lng,lat|ms|md5(code=torvovex&time=ms&udid=udid)". Each valid one
     * is answered with one frame per kind of event for that device's user since its last heartbeat:
     * a 4-byte big-endian length and the number as four digits ("0003" new chat, "0004" new comment).
     */
    void servePush(Socket s) {
        try (Socket socket = s; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            StringBuilder pending = new StringBuilder();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                pending.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                Matcher hb = HEARTBEAT.matcher(pending);
                int end = 0;
                while (hb.find()) {
                    end = hb.end();
                    if (!md5("code=torvovex&time=" + hb.group(3) + "&udid=" + hb.group(1)).equalsIgnoreCase(hb.group(4)))
                        continue;
                    for (int kind : news(hb.group(1), hb.group(2))) {
                        byte[] body = String.format("%04d", kind).getBytes(StandardCharsets.US_ASCII);
                        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
                        out.write(body);
                    }
                    out.flush();
                }
                pending.delete(0, end);
            }
        } catch (IOException e) {
            // the device went away
        }
    }

    /** Kinds of events for the device's user since its last heartbeat; the location moves the user's pet. */
    synchronized Set<Integer> news(String udid, String location) {
        Set<Integer> kinds = new java.util.TreeSet<>();
        String uid = devices.get(udid);
        Map<String, Object> pet = candyWorld.petOf(uid);
        String[] lngLat = location.split(",");
        if (pet != null && lngLat.length == 2) {
            try {
                pet.put("petlng", Double.parseDouble(lngLat[0]));
                pet.put("petlat", Double.parseDouble(lngLat[1]));
            } catch (NumberFormatException e) {
                // no fix yet
            }
        }
        long last = lastSeq.getOrDefault(udid, 0L);
        for (int i = 0; i < events.size(); i++)
            if (events.get(i)[0] > last && eventUsers.get(i).equals(uid)) kinds.add((int) events.get(i)[1]);
        lastSeq.put(udid, (long) events.size());
        return kinds;
    }

    public void stop() {
        http.stop(0);
        try {
            push.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
