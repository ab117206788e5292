/*
 * FamilyServer: the stand-in for the app's server, which can't be had. One JDK-only file that
 * answers the requests of the app's FamilyApi and transfer tasks (see the README): accounts bound
 * to a mobile and a device, families, members, messages and comments, passwords, signed object
 * storage, the version record and the report and log collectors, all kept in memory. Text
 * messages to phones are not sent: a code the server would text is printed as
 * "SMS to <mobile>: <code>", and an inbound SMS (quick register) is posted to sms/inbound.
 *
 * Start: java stubs/server/FamilyServer.java PORT [--version-code N --version-name S --apk FILE --log TEXT]
 * In a test: new FamilyServer(0).setOut(stream).start(), getPort(), stop().
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FamilyServer {

    /** The number that quick-register SMS are sent to. */
    static final String GATEWAY = "10690000";
    private static final long MINUTE = 60_000L;
    private static final long DAY = 86_400_000L;

    private static final Map<Integer, String> MESSAGES = Map.ofEntries(
            Map.entry(550, "bad token"), Map.entry(551, "device not verified for this mobile"),
            Map.entry(552, "wrong password"), Map.entry(553, "not a member of that family"),
            Map.entry(554, "unknown mobile"), Map.entry(555, "wrong or expired code"),
            Map.entry(556, "unknown member id"), Map.entry(557, "family not initialised"),
            Map.entry(561, "member not in family"), Map.entry(562, "already registered"),
            Map.entry(563, "already in this family"), Map.entry(564, "can't change own mobile"),
            Map.entry(565, "in another family"), Map.entry(570, "too fast"),
            Map.entry(580, "password length 6-16"), Map.entry(581, "mobile must be 11 digits"),
            Map.entry(582, "appellation length 1-10"), Map.entry(583, "child name length 1-10"),
            Map.entry(584, "text length up to 140"), Map.entry(900, "no password set"));

    static final class Member {
        long id;
        String mobile, appellation = "", device, token, password, pushId;
        int role;
        Family family;
    }

    static final class Family {
        long id;
        String childName = "";
        boolean ready;
        final List<Member> members = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
    }

    static final class Message {
        long id, videoLong, voiceLong;
        Member author;
        String text, image, video, voice, createTime;
        final List<Comment> comments = new ArrayList<>();
    }

    record Comment(Member member, Member recipient, String text) { }

    /** A code texted to a mobile, or a pending quick registration's code (mobile = the sender). */
    static final class Code {
        String code, mobile;
        long time;
    }

    record Blob(byte[] bytes, String type, String date) { }

    record Req(Map<String, String> p, String host) {
        String get(String name) {
            return p.get(name);
        }

        boolean has(String name) {
            return p.get(name) != null && !p.get(name).isEmpty();
        }
    }

    interface Call {
        Object run(Req r) throws Fail;
    }

    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final Map<String, Object> extra;

        Fail(int code, Map<String, Object> extra) {
            super(MESSAGES.get(code));
            this.code = code;
            this.extra = extra;
        }
    }

    private final int port;
    private final int versionCode;
    private final String versionName, log;
    private final File apk;
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[20];
    private final String accessKeyId;
    private final Map<String, Call> api = new HashMap<>();
    private PrintStream out = System.out;
    private HttpServer http;

    private final Map<String, Member> accounts = new HashMap<>();
    private final Map<Long, Member> members = new HashMap<>();
    private final Map<String, Member> tokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Code> pending = new HashMap<>();
    private final Map<String, Blob> objects = new HashMap<>();
    private long lastMember, lastFamily = 1000, lastMessage;

    /**
     * port 0 takes a free port. options: --version-code N, --version-name S, --apk FILE, --log TEXT.
     */
    public FamilyServer(int port, String... options) {
        this.port = port;
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i < options.length; i += 2) {
            if (!Set.of("--version-code", "--version-name", "--apk", "--log").contains(options[i])
                    || i + 1 >= options.length) {
                throw new IllegalArgumentException("bad option " + options[i]);
            }
            o.put(options[i], options[i + 1]);
        }
        versionCode = Integer.parseInt(o.getOrDefault("--version-code", "1"));
        versionName = o.getOrDefault("--version-name", "1.0");
        apk = o.containsKey("--apk") ? new File(o.get("--apk")) : null;
        log = o.getOrDefault("--log", "");
        random.nextBytes(secret);
        accessKeyId = Long.toHexString(random.nextLong() | Long.MIN_VALUE).toUpperCase();

        api.put("sms/verifyCode", this::sendCode);
        api.put("user/register", this::register);
        api.put("user/login", this::login);
        api.put("user/verifyDevice", this::verifyDevice);
        api.put("user/loginByPassword", this::loginByPassword);
        api.put("user/loginByToken", this::loginByToken);
        api.put("register/smsCode", this::registerCode);
        api.put("sms/inbound", this::inbound);
        api.put("register/quick", this::quickRegister);
        api.put("family/init", this::initFamily);
        api.put("family/members", this::listMembers);
        api.put("family/members/save", this::saveMembers);
        api.put("family/members/delete", this::deleteMember);
        api.put("family/info", this::familyInfo);
        api.put("family/quit", this::quit);
        api.put("password/set", this::setPassword);
        api.put("password/clear", this::clearPassword);
        api.put("password/change", this::changePassword);
        api.put("password/reset", this::resetPassword);
        api.put("message/list", this::listMessages);
        api.put("message/count", this::countMessages);
        api.put("message/create", this::createMessage);
        api.put("message/delete", this::deleteMessage);
        api.put("message/comment", this::comment);
        api.put("storage/sign", this::signStorage);
        api.put("app/version", this::version);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/FamilyServer.java PORT"
                    + " [--version-code N --version-name S --apk FILE --log TEXT]");
            System.exit(2);
        }
        new FamilyServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).start();
    }

    /** Where the console lines (SMS codes, reports, log uploads) go; System.out by default. */
    public FamilyServer setOut(PrintStream out) {
        this.out = out;
        return this;
    }

    public FamilyServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
        out.println("FamilyServer listening on http://" + http.getAddress().getHostString() + ":" + getPort() + "/");
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    // ---- HTTP

    private synchronized void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            Call call = api.get(path.substring(1));
            if (call != null) {
                reply(x, 200, "application/json; charset=utf-8", utf8(callApi(call, x)));
            } else if (path.equals("/report") || path.equals("/") && method.equals("POST")) {
                report(x);
            } else if (path.equals("/checkup.do")) {
                checkup(x);
            } else if (path.equals("/app/latest.apk")) {
                if (apk == null || !apk.isFile()) {
                    reply(x, 404, "text/plain", utf8("no apk"));
                } else {
                    reply(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                }
            } else if (method.equals("PUT")) {
                putObject(x, path.substring(1));
            } else if (method.equals("GET")) {
                getObject(x, path.substring(1));
            } else {
                reply(x, 405, "text/plain", utf8("method not allowed"));
            }
        } catch (Exception e) {
            e.printStackTrace(out);
            reply(x, 500, "text/plain", utf8(String.valueOf(e)));
        } finally {
            x.close();
        }
    }

    private String callApi(Call call, HttpExchange x) throws IOException {
        Map<String, String> p = form(x.getRequestURI().getRawQuery());
        p.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String host = x.getRequestHeaders().getFirst("Host");
        Req r = new Req(p, host != null ? host : "127.0.0.1:" + getPort());
        Map<String, Object> envelope = new LinkedHashMap<>();
        try {
            Object data = call.run(r);
            envelope.put("result", "ok");
            envelope.put("data", data);
        } catch (Fail f) {
            Map<String, Object> data = obj("errorCode", f.code, "errMessage", f.getMessage());
            data.putAll(f.extra);
            envelope.put("result", "error");
            envelope.put("data", data);
        }
        return json(envelope);
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            x.getResponseBody().write(body);
        }
    }

    // ---- accounts and devices

    private Object sendCode(Req r) throws Fail {
        String mobile = mobile(r.get("mobile"));
        Code old = codes.get(mobile);
        failIf(old != null && now() - old.time < 30_000, 570);
        Code c = newCode(Set.of());
        codes.put(mobile, c);
        out.println("SMS to " + mobile + ": " + c.code);
        return obj();
    }

    private Object register(Req r) throws Fail {
        String mobile = mobile(r.get("mobile"));
        useCode(mobile, r.get("code"));
        Member m = accounts.get(mobile);
        if (m != null) {
            throw fail(562, bind(m, r));
        }
        return bind(newAccount(mobile), r);
    }

    private Object login(Req r) throws Fail {
        Member m = account(r.get("mobile"));
        failIf(m.device == null || !m.device.equals(r.get("deviceId")), 551);
        return bind(m, r);
    }

    private Object verifyDevice(Req r) throws Fail {
        Member m = account(r.get("mobile"));
        useCode(m.mobile, r.get("code"));
        return bind(m, r);
    }

    private Object loginByPassword(Req r) throws Fail {
        Member m = account(r.get("mobile"));
        failIf(m.password == null, 900);
        failIf(!m.password.equals(r.get("password")), 552);
        return bind(m, r);
    }

    private Object loginByToken(Req r) throws Fail {
        Member m = tokens.get(r.get("token"));
        failIf(m == null || !m.mobile.equals(r.get("mobile")), 550);
        failIf(!Objects.equals(m.device, r.get("deviceId")), 551);
        return bind(m, r);
    }

    private Object registerCode(Req r) {
        Code c = pending.get(r.get("deviceId"));
        if (c == null || c.mobile != null || now() - c.time > 10 * MINUTE) {
            Set<String> taken = new HashSet<>();
            pending.values().forEach(p -> taken.add(p.code));
            c = newCode(taken);
            pending.put(r.get("deviceId"), c);
        }
        return obj("mobile", GATEWAY, "sms", c.code);
    }

    private Object inbound(Req r) throws Fail {
        String from = mobile(r.get("from")), body = String.valueOf(r.get("body")).trim();
        out.println("SMS from " + from + " to " + r.get("to") + ": " + body);
        for (Code c : pending.values()) {
            if (GATEWAY.equals(r.get("to")) && c.code.equals(body) && c.mobile == null
                    && now() - c.time <= 10 * MINUTE) {
                c.mobile = from;
                return obj();
            }
        }
        throw fail(555);
    }

    private Object quickRegister(Req r) throws Fail {
        String device = r.get("deviceId"), mobile = r.get("mobile");
        if (!r.has("mobile")) {
            Code c = pending.get(device);
            failIf(c == null || c.mobile == null, 554);
            mobile = c.mobile;
        }
        pending.remove(device);
        Member m = accounts.get(mobile(mobile));
        if (m == null) {
            Map<String, Object> data = bind(newAccount(mobile), r);
            data.put("mobile", mobile);
            return data;
        }
        if (!Objects.equals(m.device, device)) {
            throw fail(551, obj("mobile", mobile));
        }
        Map<String, Object> data = bind(m, r);
        data.put("mobile", mobile);
        throw fail(562, data);
    }

    private Member newAccount(String mobile) {
        Member m = new Member();
        m.id = ++lastMember;
        m.mobile = mobile;
        accounts.put(mobile, m);
        members.put(m.id, m);
        return m;
    }

    /** Binds the calling device to the account and logs it in: a new token, the old one is dropped. */
    private Map<String, Object> bind(Member m, Req r) {
        m.device = r.get("deviceId");
        if (r.has("pushId")) {
            m.pushId = r.get("pushId");
        }
        if (m.family == null) {
            Family f = new Family();
            f.id = ++lastFamily;
            join(m, f);
        }
        tokens.remove(m.token);
        m.token = hex(16);
        tokens.put(m.token, m);
        return obj("token", m.token, "familyIds", List.of(m.family.id), "memberId", m.id,
                "appellation", b64(m.appellation), "childName", b64(m.family.childName));
    }

    private Member account(String mobile) throws Fail {
        Member m = accounts.get(mobile);
        failIf(m == null, 554);
        return m;
    }

    private Code newCode(Set<String> taken) {
        Code c = new Code();
        do {
            c.code = String.format("%06d", random.nextInt(1_000_000));
        } while (taken.contains(c.code));
        c.time = now();
        return c;
    }

    /** A code texted to this mobile, valid 10 minutes, good for one use. */
    private void useCode(String mobile, String code) throws Fail {
        Code c = codes.get(mobile);
        failIf(c == null || !c.code.equals(code) || now() - c.time > 10 * MINUTE, 555);
        codes.remove(mobile);
    }

    // ---- family and members

    /** The signed-in account: the token is current and the device is the bound one. */
    private Member user(Req r) throws Fail {
        Member m = tokens.get(r.get("token"));
        failIf(m == null, 550);
        failIf(!Objects.equals(m.device, r.get("deviceId")), 551);
        return m;
    }

    /** The signed-in account acting in its family; ready = the family must be initialised. */
    private Member member(Req r, boolean ready) throws Fail {
        Member m = user(r);
        failIf(!String.valueOf(m.family.id).equals(r.get("familyId")), 553);
        failIf(ready && !m.family.ready, 557);
        return m;
    }

    private Object initFamily(Req r) throws Fail {
        Member m = member(r, false);
        String childName = length(r.get("childName"), 1, 10, 583);
        m.appellation = length(r.get("appellation"), 1, 10, 582);
        m.family.childName = childName;
        m.family.ready = true;
        return obj();
    }

    private Object listMembers(Req r) throws Fail {
        List<Object> list = new ArrayList<>();
        for (Member m : member(r, true).family.members) {
            list.add(obj("id", m.id, "mobile", m.mobile, "appellation", b64(m.appellation), "role", m.role));
        }
        return list;
    }

    /** All entries are checked before any is applied. */
    @SuppressWarnings("unchecked")
    private Object saveMembers(Req r) throws Fail {
        Member me = member(r, true);
        Family f = me.family;
        List<Runnable> changes = new ArrayList<>();
        Set<String> batch = new HashSet<>();
        for (Object o : (List<Object>) new JsonReader(String.valueOf(r.get("members"))).value()) {
            Map<String, Object> e = (Map<String, Object>) o;
            long id = e.get("id") == null ? 0 : (long) Double.parseDouble(e.get("id").toString());
            String mobile = e.get("mobile") == null ? "" : e.get("mobile").toString();
            String appellation = e.get("appellation") == null ? null : e.get("appellation").toString();
            int role = e.get("role") == null ? 0 : (int) Double.parseDouble(e.get("role").toString());
            if (id == 0) {
                if (mobile.isEmpty()) {
                    continue; // a new row without a mobile: nobody to invite
                }
                mobile(mobile);
                length(appellation, 1, 10, 582);
                Member a = freeMobile(mobile, f, batch);
                changes.add(() -> {
                    Member m = a != null ? a : newAccount(mobile);
                    m.appellation = appellation;
                    m.role = role;
                    join(m, f);
                });
                continue;
            }
            Member m = members.get(id);
            failIf(m == null, 556);
            failIf(m.family != f, 561);
            boolean newMobile = !mobile.isEmpty() && !mobile.equals(m.mobile);
            if (newMobile) {
                failIf(m == me, 564);
                mobile(mobile);
                failIf(freeMobile(mobile, f, batch) != null, 565);
            }
            if (appellation != null) {
                length(appellation, 1, 10, 582);
            }
            changes.add(() -> {
                if (newMobile) {
                    accounts.remove(m.mobile);
                    m.mobile = mobile;
                    accounts.put(mobile, m);
                    m.device = null;
                    tokens.remove(m.token);
                    m.token = null;
                }
                if (appellation != null) {
                    m.appellation = appellation;
                }
                if (e.get("role") != null) {
                    m.role = role;
                }
            });
        }
        changes.forEach(Runnable::run);
        return obj();
    }

    /** For a mobile that is to join family f: 563 or 565 if taken, else its account (may be null). */
    private Member freeMobile(String mobile, Family f, Set<String> batch) throws Fail {
        Member a = accounts.get(mobile);
        failIf(!batch.add(mobile) || a != null && a.family == f, 563);
        failIf(a != null && a.family != null, 565);
        return a;
    }

    private Object deleteMember(Req r) throws Fail {
        Member me = member(r, true);
        Member m = members.get(number(r.get("memberId"), -1));
        failIf(m == null, 556);
        failIf(m.family != me.family, 561);
        leave(m);
        return obj();
    }

    private Object familyInfo(Req r) throws Fail {
        Member m = member(r, true);
        String sms = m.appellation + " invites you to " + m.family.childName + "'s family album."
                + " Install the app and register with this number (SMS gateway " + GATEWAY + ").";
        return obj("childName", b64(m.family.childName), "sms", b64(sms));
    }

    private Object quit(Req r) throws Fail {
        leave(member(r, true));
        return obj();
    }

    private static void join(Member m, Family f) {
        m.family = f;
        f.members.add(m);
    }

    /** Leaves the family; the account stays, signed out (its next login starts a new family). */
    private void leave(Member m) {
        m.family.members.remove(m);
        m.family = null;
        tokens.remove(m.token);
        m.token = null;
    }

    // ---- passwords

    private Object setPassword(Req r) throws Fail {
        user(r).password = length(r.get("password"), 6, 16, 580);
        return obj();
    }

    private Object clearPassword(Req r) throws Fail {
        Member m = user(r);
        checkPassword(m, r.get("password"));
        m.password = null;
        return obj();
    }

    private Object changePassword(Req r) throws Fail {
        Member m = user(r);
        checkPassword(m, r.get("oldPassword"));
        m.password = length(r.get("password"), 6, 16, 580);
        return obj();
    }

    private Object resetPassword(Req r) throws Fail {
        String password = length(r.get("password"), 6, 16, 580);
        useCode(r.get("mobile"), r.get("code"));
        account(r.get("mobile")).password = password;
        return obj();
    }

    private static void checkPassword(Member m, String password) throws Fail {
        failIf(m.password == null, 900);
        failIf(!m.password.equals(password), 552);
    }

    // ---- messages

    private Object listMessages(Req r) throws Fail {
        List<Message> messages = member(r, true).family.messages;
        long since = number(r.get("sinceId"), -1), count = number(r.get("count"), Long.MAX_VALUE);
        List<Object> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && list.size() < count; i--) {
            Message m = messages.get(i);
            if (m.id > since) {
                list.add(item(m, r.host()));
            }
        }
        return list;
    }

    private Map<String, Object> item(Message m, String host) {
        Map<String, Object> item = obj("id", m.id, "text", b64(m.text), "createTime", m.createTime,
                "member", person(m.author));
        item.put("image", url(host, m.image, false));
        item.put("thumbnail", url(host, m.image, true));
        item.put("preview", url(host, m.image, false));
        item.put("custom", url(host, m.image, true));
        item.put("video", nz(m.video));
        String videoParam = "";
        if (m.video != null) {
            Blob b = objects.getOrDefault(m.video, new Blob(new byte[0], "", ""));
            videoParam = json(obj("host", host, "objectName", "/" + m.video, "date", b.date(),
                    "signatureValue", sign("GET", b.type(), b.date(), "/" + m.video)));
        }
        item.put("videoParam", videoParam);
        item.put("videoLong", m.videoLong);
        item.put("voice", url(host, m.voice, false));
        item.put("voiceLong", m.voiceLong);
        item.put("comments", comments(m));
        return item;
    }

    private static Map<String, Object> person(Member m) {
        return obj("id", m.id, "appellation", b64(m.appellation));
    }

    private static List<Object> comments(Message m) {
        List<Object> list = new ArrayList<>();
        for (Comment c : m.comments) {
            list.add(obj("text", b64(c.text()), "member", person(c.member()), "recipient", person(c.recipient())));
        }
        return list;
    }

    private Object countMessages(Req r) throws Fail {
        long since = number(r.get("sinceId"), -1);
        return obj("count", member(r, true).family.messages.stream().filter(m -> m.id > since).count());
    }

    private Object createMessage(Req r) throws Fail {
        Member me = member(r, true);
        Message m = new Message();
        m.text = r.has("text") ? r.get("text") : "";
        m.image = r.has("image") ? r.get("image") : null;
        m.video = r.has("video") ? r.get("video") : null;
        m.voice = r.has("voice") ? r.get("voice") : null;
        boolean media = m.image != null || m.video != null || m.voice != null;
        failIf(m.text.length() > 140 || m.text.isEmpty() && !media, 584);
        m.id = ++lastMessage;
        m.author = me;
        m.videoLong = number(r.get("videoLong"), 0);
        m.voiceLong = number(r.get("voiceLong"), 0);
        m.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        me.family.messages.add(m);
        return obj("id", m.id);
    }

    private Object deleteMessage(Req r) throws Fail {
        long id = number(r.get("messageId"), -1);
        member(r, true).family.messages.removeIf(m -> m.id == id);
        return obj();
    }

    private Object comment(Req r) throws Fail {
        Member me = member(r, true);
        String text = length(r.get("text"), 1, 140, 584);
        long id = number(r.get("messageId"), -1);
        for (Message m : me.family.messages) {
            if (m.id == id) {
                m.comments.add(new Comment(me, m.author, text));
                return obj("comments", comments(m));
            }
        }
        return obj("comments", List.of());
    }

    // ---- storage

    private Object signStorage(Req r) throws Fail {
        Member m = member(r, true);
        String key = String.valueOf(r.get("objectKey"));
        failIf(!key.startsWith(m.family.id + "/"), 553);
        String name = r.get("bucket") + "/" + key, date = nz(r.get("date"));
        return obj("host", r.host(), "objectName", name, "date", date,
                "signatureValue", sign(r.get("method"), r.get("contentType"), date, "/" + name));
    }

    private void putObject(HttpExchange x, String name) throws IOException {
        Headers h = x.getRequestHeaders();
        String type = nz(h.getFirst("content-type")), date = nz(h.getFirst("date"));
        byte[] body = x.getRequestBody().readAllBytes();
        if (!sign("PUT", type, date, "/" + name).equals(h.getFirst("authorization"))) {
            reply(x, 403, "text/plain", utf8("signature does not match"));
            return;
        }
        objects.put(name, new Blob(body, type, date));
        out.println("stored /" + name + " (" + type + ", " + body.length + " bytes)");
        reply(x, 200, "text/plain", new byte[0]);
    }

    /** Signed by the authorization header, or by the query of a signed URL (not yet expired). */
    private void getObject(HttpExchange x, String name) throws IOException {
        Headers h = x.getRequestHeaders();
        boolean signed;
        if (h.getFirst("authorization") != null) {
            signed = h.getFirst("authorization").equals(
                    sign("GET", h.getFirst("content-type"), h.getFirst("date"), "/" + name));
        } else {
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            String expires = nz(q.get("Expires"));
            signed = accessKeyId.equals(q.get("KSSAccessKeyId")) && expires.matches("\\d{1,12}")
                    && Long.parseLong(expires) * 1000 >= now()
                    && sign("GET", "", expires, "/" + name).equals(q.get("Signature"));
        }
        Blob b = objects.get(name);
        if (!signed) {
            reply(x, 403, "text/plain", utf8("signature does not match"));
        } else if (b == null) {
            reply(x, 404, "text/plain", utf8("no such object"));
        } else {
            reply(x, 200, b.type().isEmpty() ? "application/octet-stream" : b.type(), b.bytes());
        }
    }

    /**
     * A signed GET URL of a stored object, valid until the end of the next day; "" for none. The
     * app names its copy by the part before "&KSSAccessKeyId=", which stays the same.
     */
    private String url(String host, String name, boolean sized) {
        if (name == null) {
            return "";
        }
        String expires = String.valueOf((now() / DAY + 2) * DAY / 1000);
        return "http://" + host + "/" + name + (sized ? "?height=960&thumbnail&width=640" : "?")
                + "&KSSAccessKeyId=" + accessKeyId + "&Expires=" + expires
                + "&Signature=" + URLEncoder.encode(sign("GET", "", expires, "/" + name), StandardCharsets.UTF_8);
    }

    /** HMAC-SHA1 with the server's secret over method, content type, date and resource, in Base64. */
    private String sign(String method, String contentType, String date, String resource) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            String text = nz(method) + "\n" + nz(contentType) + "\n" + nz(date) + "\n" + resource;
            return Base64.getEncoder().encodeToString(mac.doFinal(utf8(text)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- version and collectors

    private Object version(Req r) {
        return obj("log", b64(log), "currentVersion", versionName,
                "url", "http://" + r.host() + "/app/latest.apk", "versionCode", versionCode);
    }

    /** A JSON report, or a gzip file of report lines: one console line per report. */
    private void report(HttpExchange x) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            String text = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(),
                    StandardCharsets.UTF_8);
            for (String line : text.split("\r?\n")) {
                if (!line.isBlank()) {
                    out.println("report: " + line.trim());
                }
            }
        } else {
            out.println("report: " + new String(body, StandardCharsets.UTF_8).replaceAll("\\s*\r?\n\\s*", " ").trim());
        }
        reply(x, 200, "text/plain", new byte[0]);
    }

    /** A multipart upload whose part "Filedata" is the log file. */
    private void checkup(HttpExchange x) throws IOException {
        String type = nz(x.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (at >= 0) {
            String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
            for (String part : body.split(Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0 || !part.substring(0, end).contains("name=\"Filedata\"")) {
                    continue;
                }
                Matcher name = Pattern.compile("filename=\"([^\"]*)\"")
                        .matcher(part.substring(0, end));
                String content = part.substring(end + 4);
                int size = content.endsWith("\r\n") ? content.length() - 2 : content.length();
                out.println("log upload: " + (name.find() ? name.group(1) : "?") + " (" + size + " bytes)");
                reply(x, 200, "text/plain", new byte[0]);
                return;
            }
        }
        reply(x, 400, "text/plain", utf8("no Filedata part"));
    }

    // ---- small helpers

    private static void failIf(boolean condition, int code) throws Fail {
        if (condition) {
            throw fail(code);
        }
    }

    private static Fail fail(int code) {
        return new Fail(code, Map.of());
    }

    private static Fail fail(int code, Map<String, Object> extra) {
        return new Fail(code, extra);
    }

    private static String mobile(String mobile) throws Fail {
        failIf(mobile == null || !mobile.matches("\\d{11}"), 581);
        return mobile;
    }

    private static String length(String s, int min, int max, int code) throws Fail {
        failIf(s == null || s.length() < min || s.length() > max, code);
        return s;
    }

    private static long number(String s, long otherwise) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte v : b) {
            sb.append(String.format("%02x", v));
        }
        return sb.toString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(utf8(nz(s)));
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, v);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v instanceof Map<?, ?> map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sb.append(sep);
                writeJson(sb, e.getKey().toString());
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection<?> list) {
            sb.append('[');
            String sep = "";
            for (Object o : list) {
                sb.append(sep);
                writeJson(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    /** Reads the members parameter: objects, arrays, strings, numbers, true, false, null. */
    static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean isMap = c == '{';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == (isMap ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (isMap) {
                            String key = (String) value();
                            skip();
                            expect(':');
                            map.put(key, value());
                        } else {
                            list.add(value());
                        }
                        skip();
                    } while (s.charAt(i++) == ',');
                    if (s.charAt(i - 1) != (isMap ? '}' : ']')) {
                        throw new IllegalArgumentException("bad JSON at " + (i - 1));
                    }
                }
                return isMap ? map : list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\' && s.charAt(++i) == 'u') {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else if (ch == '\\') {
                        int k = "bfnrt".indexOf(s.charAt(i));
                        sb.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : s.charAt(i));
                    } else {
                        sb.append(ch);
                    }
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && "+-.0123456789eEtrufalsn".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String word = s.substring(start, i);
            switch (word) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default:
                    return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
            }
        }
    }
}
