/*
 * Stand-in for the app's push server and issue-admin server (not the real servers), written for
 * tests and the start command. This file holds the in-memory model, seeded from seed.json, and
 * every answer the two APIs give, computed from that model and the request.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model. Maps and lists are safe to read from other threads while the server's handlers
 * change them: every change goes through a synchronized method, the maps are concurrent, and
 * list fields are replaced rather than edited in place.
 */
public final class State {
    public static final String PUSH_BASE = "http://push-server.example:8090/ipms";
    public static final String ISSUE_BASE = "http://tkp.server.example:7000/ipms_admin";
    public static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    public static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /** An answer with a result code other than 200; the server turns it into {result, message}. */
    public static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class Person {
        public final String userkey;
        public final String name;
        public final String phone;
        public volatile String deptId;
        public volatile boolean signedUp;
        public volatile boolean issueAuth;
        public volatile String token = "";
        public volatile String ostype = "";

        Person(String userkey, String name, String phone, String deptId, boolean signedUp, boolean issueAuth) {
            this.userkey = userkey;
            this.name = name;
            this.phone = phone;
            this.deptId = deptId;
            this.signedUp = signedUp;
            this.issueAuth = issueAuth;
        }
    }

    public record Department(String deptId, String deptName) { }

    public record Code(String codeId, String upperCodeId, String codeName, int codeOrder, String codeVal, String usable) { }

    public record Boilerplate(String abbre, String text) { }

    public record Message(int id, String title, String content, String sender, String tag,
                          LocalDateTime sentAt, List<String> images) { }

    /** One message delivered to one person; its id is the app's id / seq. */
    public static final class Delivery {
        public final int id;
        public final String person;   // userkey
        public final Message message;
        public volatile boolean read;
        public volatile boolean received;

        Delivery(int id, String person, Message message, boolean read) {
            this.id = id;
            this.person = person;
            this.message = message;
            this.read = read;
        }
    }

    public static final class Issue {
        public final int issueId;
        public final String insertId;
        public final LocalDateTime insertDate;
        public volatile String title, message, importanceCode, issueCode, agreeneed, completeDt, state;
        public volatile int progress;
        public volatile String member = "", observer = "";          // as the app sent them ("G1" or "k1;k2;")
        public volatile List<String> members = List.of();           // resolved userkeys
        public volatile List<String> observers = List.of();
        public final Set<String> agreed = ConcurrentHashMap.newKeySet();
        /** userkey -> highest tid of this issue when that person last opened the talk page. */
        public final Map<String, Integer> lastRead = new ConcurrentHashMap<>();

        Issue(int issueId, String insertId, LocalDateTime insertDate) {
            this.issueId = issueId;
            this.insertId = insertId;
            this.insertDate = insertDate;
        }

        public String agreeOf(String userkey) {
            return agreed.contains(userkey) ? "agree" : "";
        }
    }

    public record TalkLine(int tid, int issueId, String userkey, String message, String type,
                           String image, LocalDateTime insertDate) { }

    public static final class Group {
        public final int id;
        public final boolean main;
        public final String insertId;            // "" for a main group
        public volatile String name;
        public volatile int orderNo;
        public volatile List<String> members;

        Group(int id, boolean main, String insertId, String name, int orderNo, List<String> members) {
            this.id = id;
            this.main = main;
            this.insertId = insertId;
            this.name = name;
            this.orderNo = orderNo;
            this.members = members;
        }
    }

    public final Map<String, Person> people = new LinkedHashMap<>();       // roster order; fixed after load
    public final List<Department> departments = new ArrayList<>();
    public final List<Code> codes = new ArrayList<>();
    public final List<Boilerplate> boilerplates = new ArrayList<>();
    public final Map<Integer, Message> messages = new ConcurrentSkipListMap<>();
    public final Map<Integer, Delivery> deliveries = new ConcurrentSkipListMap<>();
    public final Map<Integer, Issue> issues = new ConcurrentSkipListMap<>();
    public final Map<Integer, TalkLine> talk = new ConcurrentSkipListMap<>();
    public final Map<Integer, Group> groups = new ConcurrentSkipListMap<>();   // main 1..99, own from 100
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();      // stored name -> bytes
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();     // push picture name -> PNG
    public volatile String appVersion = "";

    private int nextIssueId = 1, nextTid = 1, nextGroupId = 100, nextUpload = 1;

    // ------------------------------------------------------------------ seed

    public static State load(Path seedFile) {
        try {
            return new State(new JSONObject(Files.readString(seedFile, StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read seed " + seedFile.toAbsolutePath() + ": " + e, e);
        }
    }

    private State(JSONObject seed) {
        appVersion = seed.optString("app_version", "1.0.0");
        for (JSONObject d : objects(seed.optJSONArray("departments")))
            departments.add(new Department(d.optString("dept_id"), d.optString("dept_name")));
        for (JSONObject p : objects(seed.optJSONArray("people"))) {
            Person person = new Person(p.optString("userkey"), p.optString("name"), p.optString("phone"),
                    p.optString("dept_id"), p.optBoolean("signed_up"), p.optBoolean("issue_auth"));
            people.put(person.userkey, person);
        }
        for (JSONObject c : objects(seed.optJSONArray("codes")))
            codes.add(new Code(c.optString("code_id"), c.optString("upper_code_id"), c.optString("code_name"),
                    c.optInt("code_order"), c.optString("code_val"), c.optString("usable", "Y")));
        for (JSONObject b : objects(seed.optJSONArray("boilerplates")))
            boilerplates.add(new Boilerplate(b.optString("boilerplate_abbre"), b.optString("boilerplate")));
        for (JSONObject g : objects(seed.optJSONArray("main_groups"))) {
            int id = g.optInt("id");
            groups.put(id, new Group(id, true, "", g.optString("name"), g.optInt("order_no", id), strings(g.optJSONArray("members"))));
        }
        for (JSONObject g : objects(seed.optJSONArray("own_groups"))) {
            int id = g.optInt("id");
            groups.put(id, new Group(id, false, g.optString("insert_id"), g.optString("name"), g.optInt("order_no", 1),
                    strings(g.optJSONArray("members"))));
            nextGroupId = Math.max(nextGroupId, id + 1);
        }
        int messageId = 1, deliveryId = 1;
        for (JSONObject m : objects(seed.optJSONArray("messages"))) {
            Message message = new Message(messageId++, m.optString("title"), m.optString("content"), m.optString("sender"),
                    m.optString("tag"), sentAt(m.optString("sent")), strings(m.optJSONArray("images")));
            messages.put(message.id(), message);
            for (String name : message.images()) pictures.put(name, png(name));
            List<String> readBy = strings(m.optJSONArray("read_by"));
            for (String userkey : strings(m.optJSONArray("to"))) {
                deliveries.put(deliveryId, new Delivery(deliveryId, userkey, message, readBy.contains(userkey)));
                deliveryId++;
            }
        }
        for (JSONObject i : objects(seed.optJSONArray("issues"))) {
            int id = i.optInt("issue_id", nextIssueId);
            Issue issue = new Issue(id, i.optString("insert_id"), LocalDateTime.parse(i.optString("insert_date"), SECOND));
            issue.title = i.optString("title");
            issue.message = i.optString("message");
            issue.importanceCode = i.optString("importance_code");
            issue.issueCode = i.optString("issue_code");
            issue.agreeneed = i.optString("agreeneed", "Y");
            issue.progress = i.optInt("progress");
            issue.completeDt = i.optString("complete_dt");
            issue.state = i.optString("state", "P");
            issue.member = i.optString("member");
            issue.observer = i.optString("observer");
            issue.members = resolve(issue.member);
            issue.observers = resolve(issue.observer);
            issue.agreed.addAll(strings(i.optJSONArray("agreed")));
            issues.put(id, issue);
            nextIssueId = Math.max(nextIssueId, id + 1);
            List<Integer> tids = new ArrayList<>();
            for (JSONObject t : objects(i.optJSONArray("talk"))) {
                String image = t.optString("image");
                if (!image.isEmpty() && !image.startsWith("http")) {
                    uploads.put(image, png(image));
                    image = ISSUE_BASE + "/upload/talk/" + image;
                }
                TalkLine line = new TalkLine(nextTid++, id, t.optString("userkey"), t.optString("message"),
                        t.optString("type"), image, LocalDateTime.parse(t.optString("insert_date"), SECOND));
                talk.put(line.tid(), line);
                tids.add(line.tid());
            }
            JSONObject seen = i.optJSONObject("seen");
            if (seen != null) {
                for (Iterator<String> it = seen.keys(); it.hasNext(); ) {
                    String userkey = it.next();
                    int count = Math.min(seen.optInt(userkey), tids.size());
                    issue.lastRead.put(userkey, count == 0 ? 0 : tids.get(count - 1));
                }
            }
        }
    }

    /** "today" = now (to the minute), "today HH:mm" = today at that time, else "yyyy-MM-dd HH:mm". */
    private static LocalDateTime sentAt(String sent) {
        if (sent.equals("today")) return LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        if (sent.startsWith("today ")) return LocalDate.now().atTime(LocalTime.parse(sent.substring(6).trim()));
        return LocalDateTime.parse(sent, MINUTE);
    }

    // ------------------------------------------------------------------ helpers

    static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                o.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static JSONObject ok(Object... keysAndValues) {
        return put(json(keysAndValues), "result", 200);
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) list.add(o);
        }
        return list;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return List.copyOf(list);
    }

    private static <T> JSONArray array(List<T> items, Function<T, JSONObject> row) {
        JSONArray array = new JSONArray();
        for (T item : items) array.put(row.apply(item));
        return array;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String field(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null ? "" : value.trim();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** A solid-colour 120x80 PNG whose colour follows the name. */
    public static byte[] png(String name) {
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color colour = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
        g.setColor(colour);
        g.fillRect(0, 0, 120, 80);
        g.setColor(colour.brighter());
        g.fillRect(10, 10, 100, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ lookups (for tests too)

    public Person person(String userkey) {
        return userkey == null ? null : people.get(userkey.trim());
    }

    /** The person with that phone number (digits compared, so 010-1111-0001 matches 01011110001). */
    public Person personByPhone(String phone) {
        String wanted = digits(phone);
        if (wanted.isEmpty()) return null;
        for (Person p : people.values()) if (digits(p.phone).equals(wanted)) return p;
        return null;
    }

    public String deptName(String deptId) {
        for (Department d : departments) if (d.deptId().equals(deptId)) return d.deptName();
        return "";
    }

    public Issue issue(int issueId) {
        return issues.get(issueId);
    }

    public Group group(int id) {
        return groups.get(id);
    }

    public Delivery delivery(int id) {
        return deliveries.get(id);
    }

    /** That person's deliveries, newest first. */
    public List<Delivery> deliveriesOf(String userkey) {
        List<Delivery> list = new ArrayList<>();
        for (Delivery d : deliveries.values()) if (d.person.equals(userkey)) list.add(d);
        list.sort(Comparator.comparing((Delivery d) -> d.message.sentAt()).thenComparing(d -> d.message.id())
                .thenComparing(d -> d.id).reversed());
        return list;
    }

    /** The issue's talk lines in the order they were written. */
    public List<TalkLine> talkOf(int issueId) {
        List<TalkLine> list = new ArrayList<>();
        for (TalkLine t : talk.values()) if (t.issueId() == issueId) list.add(t);
        return list;
    }

    /** Lines written by others after the person last opened the issue's talk page. */
    public int unreadTalk(Issue issue, String userkey) {
        int seen = issue.lastRead.getOrDefault(userkey, 0);
        int count = 0;
        for (TalkLine t : talkOf(issue.issueId)) if (t.tid() > seen && !t.userkey().equals(userkey)) count++;
        return count;
    }

    public int unreadMessages(String userkey) {
        int count = 0;
        for (Delivery d : deliveries.values()) if (d.person.equals(userkey) && !d.read) count++;
        return count;
    }

    public boolean canSee(Issue issue, String userkey) {
        return issue.insertId.equals(userkey) || issue.members.contains(userkey) || issue.observers.contains(userkey);
    }

    private Person known(String userkey) {
        Person p = person(userkey);
        if (p == null) throw new ApiError(401, "등록된 회원이 아닙니다");
        return p;
    }

    private Issue issueOrError(String issueId) {
        Issue issue = issues.get(toInt(issueId, -1));
        if (issue == null) throw new ApiError(404, "이슈가 없습니다");
        return issue;
    }

    /** "G<id>" gives that group's people; "k1;k2;" gives those userkeys. */
    private List<String> resolve(String spec) {
        spec = spec == null ? "" : spec.trim();
        if (spec.matches("G\\d+")) {
            Group g = groups.get(Integer.parseInt(spec.substring(1)));
            if (g == null) throw new ApiError(404, "그룹이 없습니다: " + spec);
            return g.members;
        }
        List<String> keys = new ArrayList<>();
        for (String key : spec.split(";")) {
            key = key.trim();
            if (key.isEmpty() || keys.contains(key)) continue;
            if (!people.containsKey(key)) throw new ApiError(400, "알 수 없는 사용자입니다: " + key);
            keys.add(key);
        }
        return List.copyOf(keys);
    }

    private JSONObject personRow(String userkey) {
        Person p = person(userkey);
        return json("userkey", userkey, "name", p == null ? "" : p.name, "part", p == null ? "" : deptName(p.deptId));
    }

    // ------------------------------------------------------------------ push API

    public synchronized JSONObject logInMember(String name, String phone) {
        for (Person p : people.values())
            if (p.signedUp && p.name.equals(name.trim()) && digits(p.phone).equals(digits(phone)) && !digits(phone).isEmpty())
                return ok("userkey", p.userkey);
        throw new ApiError(401, "등록된 회원이 아닙니다");
    }

    /** LogInSaveToken and SaveToken: the person is found by ruserkey, else by phone. */
    public synchronized JSONObject saveToken(String ruserkey, String phone, String token, String ostype) {
        Person p = person(ruserkey);
        if (p == null) p = personByPhone(phone);
        if (p == null || !p.signedUp) throw new ApiError(401, "등록된 회원이 아닙니다");
        p.token = token;
        p.ostype = ostype;
        return ok();
    }

    public synchronized JSONObject groupInfo() {
        return ok("group", array(departments, d -> json("dept_id", d.deptId(), "dept_name", d.deptName())));
    }

    public synchronized JSONObject applyMember(String groupId, String name, String phone) {
        for (Person p : people.values()) {
            if (!p.name.equals(name.trim()) || digits(phone).isEmpty() || !digits(p.phone).equals(digits(phone))) continue;
            if (p.signedUp) throw new ApiError(402, "이미 사용신청이 완료되었습니다");
            p.signedUp = true;
            if (!deptName(groupId.trim()).isEmpty()) p.deptId = groupId.trim();
            return ok("userkey", p.userkey);
        }
        throw new ApiError(401, "등록되지 않은 구성원입니다");
    }

    public synchronized JSONObject pushList(String phone) {
        Person p = personByPhone(phone);
        if (p == null) throw new ApiError(401, "등록된 회원이 아닙니다");
        LocalDate today = LocalDate.now();
        JSONArray list = array(deliveriesOf(p.userkey), d -> {
            Message m = d.message;
            String date = m.sentAt().toLocalDate().equals(today) ? m.sentAt().format(TIME) : m.sentAt().format(DAY);
            return json("id", d.id, "title", m.title(), "content", m.content(), "tag", m.tag(), "date", date,
                    "is_read", d.read, "image", !m.images().isEmpty());
        });
        return ok("data", encode(list.toString()));
    }

    public synchronized JSONObject pushContent(String phone, String seq) {
        Person p = personByPhone(phone);
        Delivery d = deliveries.get(toInt(seq, -1));
        if (p == null || d == null || !d.person.equals(p.userkey)) return ok("data", "");
        Message m = d.message;
        JSONArray hrefs = new JSONArray();
        for (String name : m.images()) hrefs.put(pictureUrl(name));
        JSONObject content = json("title", m.title(), "sender", m.sender(), "date", m.sentAt().format(MINUTE),
                "content", m.content(), "tag", m.tag(), "is_read", d.read, "image_hrefs", hrefs,
                "imageurl", m.images().isEmpty() ? "" : pictureUrl(m.images().get(0)));
        return ok("data", encode(content.toString()));
    }

    public static String pictureUrl(String name) {
        return PUSH_BASE + "/images/" + name + ".png";
    }

    public synchronized JSONObject readPushContent(String seq) {
        Delivery d = deliveries.get(toInt(seq, -1));
        if (d == null) throw new ApiError(404, "메시지가 없습니다");
        d.read = true;
        return ok();
    }

    public synchronized JSONObject msgRcvSuccess(String phone, String seq) {
        Delivery d = deliveries.get(toInt(seq, -1));
        if (d == null) throw new ApiError(404, "메시지가 없습니다");
        d.received = true;
        return ok();
    }

    public synchronized JSONObject checkVersion() {
        return ok("app_version", appVersion);
    }

    // ------------------------------------------------------------------ issue API: codes, badges

    public synchronized JSONObject auth(String userkey) {
        Person p = person(userkey);
        return ok("auth", p != null && p.issueAuth);
    }

    public synchronized JSONArray codeList() {
        return array(codes, c -> json("code_id", c.codeId(), "upper_code_id", c.upperCodeId(), "code_name", c.codeName(),
                "code_order", c.codeOrder(), "code_val", c.codeVal(), "usable", c.usable()));
    }

    private Code code(String codeId, String group) {
        for (Code c : codes) if (c.codeId().equals(codeId) && c.upperCodeId().equals(group)) return c;
        return null;
    }

    private int issueBadge(String userkey, String issueCode) {
        int count = 0;
        for (Issue issue : issues.values())
            if (!"D".equals(issue.state) && canSee(issue, userkey) && (issueCode == null || issueCode.equals(issue.issueCode)))
                count += unreadTalk(issue, userkey);
        return count;
    }

    public synchronized JSONArray codeBadge(String userkey) {
        List<Code> divisions = new ArrayList<>();
        for (Code c : codes) if (c.upperCodeId().equals("division") && "Y".equals(c.usable())) divisions.add(c);
        divisions.sort(Comparator.comparingInt(Code::codeOrder));
        return array(divisions, c -> json("code_id", c.codeId(), "code_name", c.codeName(), "badge", issueBadge(userkey, c.codeId())));
    }

    public synchronized JSONObject badge(String userkey) {
        return ok("issue_badge", issueBadge(userkey, null), "message_badge", unreadMessages(userkey));
    }

    public synchronized JSONArray boilerplateList() {
        return array(boilerplates, b -> json("boilerplate_abbre", b.abbre(), "boilerplate", b.text()));
    }

    // ------------------------------------------------------------------ issue API: issues

    public synchronized JSONArray issueList(Map<String, String> form) {
        String userkey = field(form, "userkey");
        String insertId = field(form, "insert_id");
        Comparator<Issue> newest = Comparator.comparing((Issue i) -> i.insertDate).thenComparingInt(i -> i.issueId).reversed();
        List<Issue> list = new ArrayList<>();
        if (userkey.isEmpty()) {
            if (insertId.isEmpty()) throw new ApiError(400, "userkey가 없습니다");
            for (Issue i : issues.values()) if (i.insertId.equals(insertId) && !"D".equals(i.state)) list.add(i);
            list.sort(newest);
            return array(list, i -> issueRow(i, insertId));
        }
        String state = field(form, "state");
        String issueCode = field(form, "issue_code");
        for (Issue i : issues.values()) {
            boolean stateMatches = state.isEmpty() ? ("P".equals(i.state) || "R".equals(i.state)) : state.equals(i.state);
            if (stateMatches && canSee(i, userkey) && (issueCode.isEmpty() || issueCode.equals(i.issueCode))) list.add(i);
        }
        switch (field(form, "order_by")) {
            case "importance_code" -> list.sort(Comparator.comparing((Issue i) -> i.importanceCode).thenComparing(newest));
            case "complete_dt" -> list.sort(Comparator.comparing((Issue i) -> i.completeDt.isEmpty() ? "9999" : i.completeDt)
                    .thenComparing(newest));
            default -> list.sort(newest);
        }
        return array(list, i -> issueRow(i, userkey));
    }

    private JSONObject issueRow(Issue i, String viewer) {
        return json("issue_id", i.issueId, "title", i.title, "importance_code", i.importanceCode, "issue_code", i.issueCode,
                "complete_dt", i.completeDt, "insert_id", i.insertId, "insert_name", personRow(i.insertId).optString("name"),
                "state", i.state, "progress", i.progress, "unread_cnt", unreadTalk(i, viewer));
    }

    public synchronized JSONObject issueData(String userkey, String issueId) {
        Issue i = issueOrError(issueId);
        JSONArray members = array(i.members, k -> put(personRow(k), "agree", i.agreeOf(k)));
        JSONArray observers = array(i.observers, this::personRow);
        return ok("issue_id", i.issueId, "title", i.title, "message", i.message, "importance_code", i.importanceCode,
                "issue_code", i.issueCode, "agreeneed", i.agreeneed, "progress", i.progress, "complete_dt", i.completeDt,
                "insert_id", i.insertId, "insert_name", personRow(i.insertId).optString("name"),
                "insert_date", i.insertDate.format(SECOND), "state", i.state, "member", i.member, "observer", i.observer,
                "members", members, "observers", observers, "agree", i.agreeOf(userkey));
    }

    public synchronized JSONObject createIssue(Map<String, String> form) {
        Person creator = known(field(form, "userkey"));
        if (!creator.issueAuth) throw new ApiError(403, "접근 권한이 없습니다");
        if (field(form, "title").isEmpty()) throw new ApiError(400, "제목을 입력해 주세요");
        checkCode(field(form, "importance_code"), "importance");
        checkCode(field(form, "issue_code"), "division");
        List<String> members = resolve(field(form, "member"));
        List<String> observers = resolve(field(form, "observer"));
        Issue i = new Issue(nextIssueId++, creator.userkey, LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        i.title = field(form, "title");
        i.message = field(form, "message");
        i.importanceCode = field(form, "importance_code");
        i.issueCode = field(form, "issue_code");
        i.agreeneed = "N".equals(field(form, "agreeneed")) ? "N" : "Y";
        i.completeDt = field(form, "complete_dt");
        i.state = "P";
        i.progress = 0;
        i.member = field(form, "member");
        i.observer = field(form, "observer");
        i.members = members;
        i.observers = observers;
        issues.put(i.issueId, i);
        return ok("issue_id", i.issueId);
    }

    private void checkCode(String codeId, String group) {
        if (code(codeId, group) == null) throw new ApiError(400, "알 수 없는 코드입니다: " + codeId);
    }

    public synchronized JSONObject updateIssue(Map<String, String> form) {
        Issue i = issueOrError(field(form, "issue_id"));
        // Check everything first, so a bad field changes nothing.
        if (form.containsKey("importance_code")) checkCode(field(form, "importance_code"), "importance");
        if (form.containsKey("issue_code")) checkCode(field(form, "issue_code"), "division");
        List<String> members = form.containsKey("member") ? resolve(field(form, "member")) : null;
        List<String> observers = form.containsKey("observer") ? resolve(field(form, "observer")) : null;
        String state = field(form, "state");
        if (form.containsKey("state") && !List.of("P", "R", "C").contains(state)) throw new ApiError(400, "알 수 없는 상태입니다: " + state);
        int progress = toInt(field(form, "progress"), -1);
        if (form.containsKey("progress") && (progress < 0 || progress > 5)) throw new ApiError(400, "진척도는 0에서 5까지입니다");
        if (form.containsKey("title")) i.title = field(form, "title");
        if (form.containsKey("message")) i.message = field(form, "message");
        if (form.containsKey("importance_code")) i.importanceCode = field(form, "importance_code");
        if (form.containsKey("issue_code")) i.issueCode = field(form, "issue_code");
        if (form.containsKey("agreeneed")) i.agreeneed = "N".equals(field(form, "agreeneed")) ? "N" : "Y";
        if (form.containsKey("complete_dt")) i.completeDt = field(form, "complete_dt");
        if (form.containsKey("state")) i.state = state;
        if (form.containsKey("progress")) i.progress = progress;
        if (members != null) {
            i.member = field(form, "member");
            i.members = members;
            i.agreed.retainAll(members);
        }
        if (observers != null) {
            i.observer = field(form, "observer");
            i.observers = observers;
        }
        return ok("issue_id", i.issueId);
    }

    public synchronized JSONObject deleteIssue(String userkey, String issueId) {
        Issue i = issueOrError(issueId);
        if (!i.insertId.equals(userkey)) throw new ApiError(403, "작성자만 삭제할 수 있습니다");
        i.state = "D";
        return ok("issue_id", i.issueId);
    }

    // ------------------------------------------------------------------ issue API: talk

    public synchronized JSONObject sendTalk(Map<String, String> form) {
        Issue i = issueOrError(field(form, "issue_id"));
        Person p = known(field(form, "userkey"));
        String type = field(form, "type");
        TalkLine line = new TalkLine(nextTid++, i.issueId, p.userkey, field(form, "message"), type, field(form, "image"),
                LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        talk.put(line.tid(), line);
        if (type.equals("agree") && i.members.contains(p.userkey)) i.agreed.add(p.userkey);
        return ok("tid", line.tid());
    }

    /** Lines with a picture, newest first: NEUTRAL = tid and 2 either side, PREV = 3 older, NEXT = 3 newer. */
    public synchronized JSONArray talkImages(Map<String, String> form) {
        Issue i = issueOrError(field(form, "issue_id"));
        int tid = toInt(field(form, "tid"), -1);
        List<TalkLine> newer = new ArrayList<>(), older = new ArrayList<>();
        TalkLine self = null;
        List<TalkLine> pictures = new ArrayList<>();
        for (TalkLine t : talkOf(i.issueId)) if (!t.image().isEmpty()) pictures.add(t);
        Collections.reverse(pictures);   // newest first
        for (TalkLine t : pictures) {
            if (t.tid() > tid) newer.add(t);
            else if (t.tid() < tid) older.add(t);
            else self = t;
        }
        List<TalkLine> out = new ArrayList<>();
        switch (field(form, "direction")) {
            case "PREV" -> out.addAll(older.subList(0, Math.min(3, older.size())));
            case "NEXT" -> out.addAll(newer.subList(Math.max(0, newer.size() - 3), newer.size()));
            default -> {
                if (self == null && tid < 0) {
                    out.addAll(pictures.subList(0, Math.min(5, pictures.size())));
                } else {
                    out.addAll(newer.subList(Math.max(0, newer.size() - 2), newer.size()));
                    if (self != null) out.add(self);
                    out.addAll(older.subList(0, Math.min(2, older.size())));
                }
            }
        }
        return array(out, t -> json("tid", t.tid(), "image", t.image(), "insert_date", t.insertDate().format(SECOND)));
    }

    /** The talk page; opening it marks the person's talk in this issue read. Null for an unknown issue. */
    public synchronized String talkPage(String issueId, String userkey) {
        Issue i = issues.get(toInt(issueId, -1));
        if (i == null) return null;
        List<TalkLine> lines = talkOf(i.issueId);
        if (person(userkey) != null) i.lastRead.put(userkey, lines.isEmpty() ? 0 : lines.get(lines.size() - 1).tid());
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">")
            .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
            .append("<title>").append(esc(i.title)).append("</title>\n<style>")
            .append("body{font-family:sans-serif;margin:8px;background:#f4f6f8}.line{background:#fff;border-radius:6px;")
            .append("padding:6px 8px;margin:6px 0}.mine{background:#fff7d6}.who{font-weight:bold}.time{color:#888;")
            .append("font-size:small}img{max-width:60%}</style>\n<script>\n")
            .append("// The real page keeps a WebSocket; this stand-in has none, so send() just reloads the page.\n")
            .append("function send(tid) { location.reload(); }\n")
            .append("function closeWsServer() { /* no socket in the stand-in */ }\n")
            .append("function startWsClient() { /* no socket in the stand-in */ }\n")
            .append("</script></head>\n<body data-issue=\"").append(i.issueId).append("\">\n<h3>")
            .append(esc(i.title)).append("</h3>\n");
        for (TalkLine t : lines) {
            html.append("<div class=\"line").append(t.userkey().equals(userkey) ? " mine" : "").append("\" id=\"tid-")
                .append(t.tid()).append("\" data-type=\"").append(esc(t.type())).append("\"><span class=\"who\">")
                .append(esc(personRow(t.userkey()).optString("name"))).append("</span> <span class=\"time\">")
                .append(t.insertDate().format(SECOND)).append("</span><p>").append(esc(t.message())).append("</p>");
            if (!t.image().isEmpty())
                html.append("<a href=\"").append(ISSUE_BASE).append("/issue/viewer/").append(t.tid()).append("\"><img src=\"")
                    .append(esc(t.image())).append("\" alt=\"사진\"></a>");
            html.append("</div>\n");
        }
        return html.append("</body></html>\n").toString();
    }

    /** The viewer page for one talk line's picture; null when there is no such line or picture. */
    public synchronized String viewerPage(String tid) {
        TalkLine t = talk.get(toInt(tid, -1));
        if (t == null || t.image().isEmpty()) return null;
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>사진</title></head><body style=\"margin:0;background:#000\"><img src=\"" + esc(t.image())
                + "\" style=\"width:100%\" alt=\"사진\" data-tid=\"" + t.tid() + "\"></body></html>\n";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Stores an uploaded file under a new unique name and returns that name. */
    public synchronized String storeUpload(String originalName, byte[] bytes) {
        String clean = originalName == null ? "" : originalName.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (clean.isEmpty()) clean = "file.bin";
        String name;
        do name = String.format("up%04d_%s", nextUpload++, clean); while (uploads.containsKey(name));
        uploads.put(name, bytes);
        return name;
    }

    // ------------------------------------------------------------------ issue API: groups

    public synchronized JSONArray ownGroups(String insertId) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) if (!g.main && g.insertId.equals(insertId)) list.add(g);
        list.sort(Comparator.comparingInt((Group g) -> g.orderNo).thenComparingInt(g -> g.id));
        return array(list, g -> json("id", g.id, "name", g.name, "order_no", g.orderNo, "insert_id", g.insertId));
    }

    public synchronized JSONArray mainGroups() {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) if (g.main) list.add(g);
        list.sort(Comparator.comparingInt((Group g) -> g.orderNo).thenComparingInt(g -> g.id));
        return array(list, g -> json("id", g.id, "name", g.name));
    }

    private List<String> userkeys(String selected) {
        if (selected.trim().startsWith("G")) throw new ApiError(400, "구성원을 선택해 주세요");
        return resolve(selected);
    }

    public synchronized JSONObject createGroup(Map<String, String> form) {
        Person owner = known(field(form, "insert_id"));
        String name = field(form, "name");
        if (name.isEmpty()) throw new ApiError(400, "그룹 이름을 입력해 주세요");
        List<String> members = userkeys(field(form, "selectedUserkey"));
        int orderNo = toInt(field(form, "order_no"), -1);
        if (orderNo < 0) {
            orderNo = 1;
            for (Group g : groups.values()) if (!g.main && g.insertId.equals(owner.userkey)) orderNo = Math.max(orderNo, g.orderNo + 1);
        }
        Group g = new Group(nextGroupId++, false, owner.userkey, name, orderNo, members);
        groups.put(g.id, g);
        return ok("id", g.id);
    }

    private Group ownGroup(String id, String owner) {
        Group g = groups.get(toInt(id, -1));
        if (g == null || g.main) throw new ApiError(404, "그룹이 없습니다");
        if (!owner.isEmpty() && !owner.equals(g.insertId)) throw new ApiError(403, "내 그룹만 바꿀 수 있습니다");
        return g;
    }

    public synchronized JSONObject updateGroup(Map<String, String> form) {
        Group g = ownGroup(field(form, "id"), field(form, "insert_id"));
        List<String> members = form.containsKey("selectedUserkey") ? userkeys(field(form, "selectedUserkey")) : null;
        if (form.containsKey("name") && !field(form, "name").isEmpty()) g.name = field(form, "name");
        if (members != null) g.members = members;
        return ok("id", g.id);
    }

    public synchronized JSONObject updateGroupOrder(Map<String, String> form) {
        Group g = ownGroup(field(form, "id"), field(form, "insert_id"));
        int orderNo = toInt(field(form, "order_no"), -1);
        if (orderNo < 0) throw new ApiError(400, "order_no가 없습니다");
        g.orderNo = orderNo;
        return ok("id", g.id);
    }

    public synchronized JSONObject deleteGroup(String userkey, String id) {
        Group g = ownGroup(id, "");
        if (!g.insertId.equals(userkey)) throw new ApiError(403, "내 그룹만 지울 수 있습니다");
        groups.remove(g.id);
        return ok("id", g.id);
    }

    public synchronized JSONArray groupMember(String groupId) {
        if (groupId.isEmpty()) {
            List<String> all = new ArrayList<>();
            for (Person p : people.values()) if (p.signedUp) all.add(p.userkey);
            return array(all, this::personRow);
        }
        Group g = groups.get(toInt(groupId, -1));
        if (g == null) throw new ApiError(404, "그룹이 없습니다");
        return array(g.members, this::personRow);
    }
}
