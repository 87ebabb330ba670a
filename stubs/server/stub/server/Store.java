/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All the server's data, in memory. A fresh store holds only the fixed lists read from
 * stubs/data (districts, grades, relation titles); everything else is made through the calls.
 * Calls run one at a time (StubServer locks the store), so nothing here is synchronized.
 */
public final class Store {
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final Path dataDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> counters = new HashMap<>();

    // ---- data made through the calls ----
    public final Map<Integer, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    /** deviceId -> {appId, platform, time} from client/init. */
    public final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** mobile -> the SMS code still valid for it (used up by a successful signin/reset/school create). */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** mobile -> the last SMS code sent (kept for the tests' lastSmsCode hook). */
    public final Map<String, String> smsSent = new HashMap<>();
    public final Map<Integer, School> schools = new LinkedHashMap<>();
    public final Map<Integer, Clazz> classes = new LinkedHashMap<>();
    public final Map<Integer, Student> students = new LinkedHashMap<>();
    public final List<Relation> relations = new ArrayList<>();
    public final Map<Integer, Note> notes = new LinkedHashMap<>();
    /** Requests to join a class (gate/*), in the order they were made. */
    public final List<Gate> gates = new ArrayList<>();
    public final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** Unread counts for the badges (user/listHints): "uid/type/c<cid>" or "uid/type/s<scid>" -> n. */
    public final Map<String, Integer> hints = new HashMap<>();
    /** Per user, chat items waiting to be fetched by chat/listMessages. */
    public final Map<Integer, Deque<JSONObject>> inbox = new HashMap<>();

    // ---- fixed lists from stubs/data ----
    /** parent did ("0" for provinces) -> [{did, dName}] */
    public JSONObject districts;
    private final Map<Integer, String> districtNames = new HashMap<>();
    private final Map<Integer, Integer> districtParents = new HashMap<>();
    /** [{cgid, cgName}] */
    public JSONArray grades;
    /** ["爸爸", "妈妈", ...] */
    public JSONArray titles;

    public Store(Path dataDir) {
        this.dataDir = dataDir;
        reset();
    }

    /** Forget everything made through the calls and reload the fixed lists. */
    public void reset() {
        counters.clear();
        accounts.clear();
        sessions.clear();
        devices.clear();
        smsCodes.clear();
        smsSent.clear();
        schools.clear();
        classes.clear();
        students.clear();
        relations.clear();
        notes.clear();
        gates.clear();
        files.clear();
        hints.clear();
        inbox.clear();
        loadFixedData();
    }

    private void loadFixedData() {
        districts = new JSONObject();
        districtNames.clear();
        districtParents.clear();
        addDistricts(0, Json.parseArray(read("districts.json")));
        grades = Json.parseArray(read("grades.json"));
        titles = Json.parseArray(read("titles.json"));
    }

    /** The data file is a tree ({did, dName, children}); the app reads it flat, keyed by parent. */
    private void addDistricts(int parent, JSONArray tree) {
        JSONArray level = new JSONArray();
        Json.put(districts, String.valueOf(parent), level);
        for (int i = 0; i < tree.length(); i++) {
            JSONObject d = tree.optJSONObject(i);
            int did = d.optInt("did");
            String name = d.optString("dName");
            level.put(Json.obj("did", did, "dName", name));
            districtNames.put(did, name);
            districtParents.put(did, parent);
        }
        for (int i = 0; i < tree.length(); i++) {
            JSONArray children = tree.optJSONObject(i).optJSONArray("children");
            if (children != null) addDistricts(tree.optJSONObject(i).optInt("did"), children);
        }
    }

    private String read(String file) {
        Path p = dataDir.resolve(file);
        try {
            return Files.readString(p, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + p.toAbsolutePath()
                    + " (run from /work/main or set -Dstub.data=<dir>)", e);
        }
    }

    // ---- ids, time, codes ----

    /** The next id of a kind ("uid", "scid", "cid", "stid", "nid", "file", ...); each kind has its own range. */
    public int nextId(String kind) {
        int start = switch (kind) {
            case "uid" -> 10001;
            case "scid" -> 101;
            case "cid" -> 1001;
            case "stid" -> 5001;
            default -> 1;
        };
        int id = counters.getOrDefault(kind, start);
        counters.put(kind, id + 1);
        return id;
    }

    public static String now() {
        return LocalDateTime.now().format(TIME);
    }

    public static String today() {
        return LocalDate.now().format(DATE);
    }

    /** A random string of the given length from the given characters. */
    public String randomCode(int length, String chars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    public static boolean isMobile(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    /** "3岁2个月", "5个月", "12天" from a yyyy-MM-dd birthday to {@code at} (yyyy-MM-dd; null = today). */
    public static String age(String birthday, String at) {
        try {
            LocalDate born = LocalDate.parse(birthday, DATE);
            LocalDate ref = at == null ? LocalDate.now() : LocalDate.parse(at, DATE);
            if (ref.isBefore(born)) return "";
            Period p = Period.between(born, ref);
            if (p.getYears() > 0) return p.getYears() + "岁" + (p.getMonths() > 0 ? p.getMonths() + "个月" : "");
            if (p.getMonths() > 0) return p.getMonths() + "个月";
            return p.getDays() + "天";
        } catch (DateTimeParseException | NullPointerException e) {
            return "";
        }
    }

    // ---- SMS (the stand-in plays the SMS gateway) ----

    public String sendSms(String mobile, String template) {
        String code = randomCode(6, "0123456789");
        smsCodes.put(mobile, code);
        smsSent.put(mobile, code);
        System.out.println("[sms] " + mobile + " -> " + code);
        return code;
    }

    public boolean smsMatches(String mobile, String code) {
        return code != null && !code.isEmpty() && code.equals(smsCodes.get(mobile));
    }

    public void useSms(String mobile) {
        smsCodes.remove(mobile);
    }

    // ---- accounts and sessions ----

    public Account accountByMobile(String mobile) {
        for (Account a : accounts.values()) if (a.mobile.equals(mobile)) return a;
        return null;
    }

    public Account newAccount(int role, String mobile, String password, String name, int gender) {
        Account a = new Account();
        a.uid = nextId("uid");
        a.role = role;
        a.mobile = mobile;
        a.password = password;
        a.name = name;
        a.nickname = name;
        a.gender = gender;
        a.created = now();
        accounts.put(a.uid, a);
        return a;
    }

    public Session newSession(Account a, String deviceId) {
        String token = randomCode(32, "0123456789abcdef");
        Session s = new Session(token, a.uid, deviceId, now());
        sessions.put(token, s);
        return s;
    }

    public Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    public void endSessionsOf(int uid) {
        sessions.values().removeIf(s -> s.uid == uid);
    }

    // ---- children and families ----

    public Relation relation(int uid, int stid) {
        for (Relation r : relations) if (r.uid == uid && r.stid == stid) return r;
        return null;
    }

    public List<Relation> relationsOfUser(int uid) {
        return filter(relations, r -> r.uid == uid);
    }

    public List<Relation> relationsOfStudent(int stid) {
        return filter(relations, r -> r.stid == stid);
    }

    public Relation newRelation(int uid, int stid, int role, String title, String nickname) {
        Relation r = new Relation();
        r.uid = uid;
        r.stid = stid;
        r.role = role;
        r.title = title;
        r.nickname = nickname;
        r.created = now();
        r.visited = r.created;
        relations.add(r);
        return r;
    }

    /** The children a user is related to, in the order the ties were made. */
    public List<Student> childrenOf(int uid) {
        List<Student> out = new ArrayList<>();
        for (Relation r : relationsOfUser(uid)) {
            Student s = students.get(r.stid);
            if (s != null) out.add(s);
        }
        return out;
    }

    /** A parent's current child: the one chosen last, else the first one; null when none. */
    public Student currentChild(Account a) {
        if (a.currentStid > 0 && relation(a.uid, a.currentStid) != null && students.containsKey(a.currentStid)) {
            return students.get(a.currentStid);
        }
        List<Student> kids = childrenOf(a.uid);
        return kids.isEmpty() ? null : kids.get(0);
    }

    public Student studentByInviteCode(String code) {
        for (Student s : students.values()) if (s.inviteCode != null && s.inviteCode.equalsIgnoreCase(code)) return s;
        return null;
    }

    /** A new family invite code, unique among children. */
    public String newInviteCode() {
        String code;
        do {
            code = randomCode(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        } while (studentByInviteCode(code) != null);
        return code;
    }

    public List<Student> studentsOfClass(int cid) {
        return filter(new ArrayList<>(students.values()), s -> cid > 0 && s.cid == cid);
    }

    /** A child's growth records, newest shot first. */
    public List<Note> notesOf(int stid) {
        List<Note> out = filter(new ArrayList<>(notes.values()), n -> n.stid == stid);
        out.sort(Comparator.comparing((Note n) -> n.shot).thenComparing(n -> n.nid).reversed());
        return out;
    }

    // ---- schools and classes ----

    /** A school's open classes, in the order they were made. */
    public List<Clazz> classesOfSchool(int scid) {
        return filter(new ArrayList<>(classes.values()), c -> c.scid == scid && !c.stopped);
    }

    /** A school's teachers and directors. */
    public List<Account> staffOfSchool(int scid) {
        return filter(new ArrayList<>(accounts.values()), a -> a.isStaff() && a.scid == scid);
    }

    /**
     * The classes a user deals with: a director all classes of the school, a teacher the classes
     * they teach, a parent the classes of their children.
     */
    public List<Clazz> classesOf(Account a) {
        if (a.role == Account.DIRECTOR) return classesOfSchool(a.scid);
        if (a.role == Account.TEACHER) {
            return filter(new ArrayList<>(classes.values()),
                    c -> !c.stopped && c.scid == a.scid && c.teachers.contains(a.uid));
        }
        List<Clazz> out = new ArrayList<>();
        for (Student s : childrenOf(a.uid)) {
            Clazz c = classes.get(s.cid);
            if (c != null && !c.stopped && !out.contains(c)) out.add(c);
        }
        return out;
    }

    /**
     * The user's current class: a parent's is their current child's class; staff's is the one
     * chosen last (clasx/changeClass), else their first class; null when none.
     */
    public Clazz currentClass(Account a) {
        if (a.role == Account.PARENT) {
            Student child = currentChild(a);
            Clazz c = child == null ? null : classes.get(child.cid);
            return c == null || c.stopped ? null : c;
        }
        List<Clazz> mine = classesOf(a);
        for (Clazz c : mine) if (c.cid == a.currentCid) return c;
        return mine.isEmpty() ? null : mine.get(0);
    }

    /** Staff's school, or the school of a parent's current child's class; null when none. */
    public School currentSchool(Account a) {
        if (a.isStaff()) return schools.get(a.scid);
        Clazz c = currentClass(a);
        return c == null ? null : schools.get(c.scid);
    }

    public String gradeName(int cgid) {
        for (int i = 0; i < grades.length(); i++) {
            JSONObject g = grades.optJSONObject(i);
            if (g != null && g.optInt("cgid") == cgid) return g.optString("cgName");
        }
        return "";
    }

    // ---- districts ----

    public boolean isDistrict(int did) {
        return districtNames.containsKey(did);
    }

    public int districtParent(int did) {
        return districtParents.getOrDefault(did, -1);
    }

    public String districtName(int did) {
        return districtNames.getOrDefault(did, "");
    }

    // ---- badges (user/listHints) ----

    public int classHint(int uid, int type, int cid) {
        return hints.getOrDefault(uid + "/" + type + "/c" + cid, 0);
    }

    public int schoolHint(int uid, int type, int scid) {
        return hints.getOrDefault(uid + "/" + type + "/s" + scid, 0);
    }

    public void addClassHint(int uid, int type, int cid, int n) {
        hints.merge(uid + "/" + type + "/c" + cid, n, Integer::sum);
    }

    public void addSchoolHint(int uid, int type, int scid, int n) {
        hints.merge(uid + "/" + type + "/s" + scid, n, Integer::sum);
    }

    public void clearClassHint(int uid, int type, int cid) {
        hints.remove(uid + "/" + type + "/c" + cid);
    }

    public void clearSchoolHint(int uid, int type, int scid) {
        hints.remove(uid + "/" + type + "/s" + scid);
    }

    // ---- chat delivery (chat/listMessages) ----

    /** Queue a chat item (SEND or DELETE, as DataSyncManager reads them) for a user to fetch. */
    public void deliver(int uid, JSONObject item) {
        inbox.computeIfAbsent(uid, k -> new ArrayDeque<>()).add(item);
    }

    /**
     * Take up to {@code max} waiting items of the user that match (type/cid 0 = any); the
     * number of matching items left behind is returned through {@code left[0]}.
     */
    public List<JSONObject> takeMessages(int uid, int type, int cid, int max, int[] left) {
        List<JSONObject> out = new ArrayList<>();
        left[0] = 0;
        Deque<JSONObject> q = inbox.get(uid);
        if (q == null) return out;
        for (Iterator<JSONObject> it = q.iterator(); it.hasNext(); ) {
            JSONObject m = it.next();
            if (type > 0 && m.optInt("type") != type) continue;
            if (cid > 0 && m.optInt("cid") != cid) continue;
            if (out.size() < max) {
                out.add(m);
                it.remove();
            } else {
                left[0]++;
            }
        }
        return out;
    }

    // ---- uploaded files ----

    public StoredFile putFile(byte[] bytes, String ext, String contentType, int uid, String action) {
        StoredFile f = new StoredFile(nextId("file") + "." + ext, contentType, bytes, uid, action, now());
        files.put(f.name, f);
        return f;
    }

    // ---- helpers ----

    public static <T> List<T> filter(List<T> items, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (T t : items) if (keep.test(t)) out.add(t);
        return out;
    }
}
