/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** The week's lessons and menus (clasx/listSyllabuses, school/listCookbooks...): issue 10. */
final class LessonMealCalls {
    private LessonMealCalls() {}

    /** A day's lesson slots: morning, afternoon (comma-joined course names). */
    static final String[] SLOTS = {"3", "6"};
    /** A day's meals: breakfast, brunch, lunch, afternoon tea, supper ({dish: {photo}}). */
    static final String[] MEALS = {"2", "4", "6", "8", "10"};

    static void register(Routes routes) {
        routes.add("clasx/listSyllabuses", LessonMealCalls::listSyllabuses)
              .add("clasx/listCourses", LessonMealCalls::listCourses)
              .add("clasx/saveSyllabuses", LessonMealCalls::saveSyllabuses)
              .add("school/listCookbooks", LessonMealCalls::listCookbooks)
              .add("school/listDishes", LessonMealCalls::listDishes)
              .add("school/saveCookbooks", LessonMealCalls::saveCookbooks);
    }

    /** -> data [this week of the current class: {date: {"3", "6"}} Monday to Sunday], exts {activeIndex}. */
    static Object listSyllabuses(Request q) {
        Account u = q.user();
        Clazz c = q.store().currentClass(u);
        if (c == null) throw Failure.notFound("您还没有班级");
        q.store().clearClassHint(u.uid, 4, c.cid);
        return Reply.of(new JSONArray().put(thisWeek(c.syllabuses))).ext("activeIndex", 0);
    }

    /** -> [course name] of the user's school: every course saved in its classes' lessons. */
    static Object listCourses(Request q) {
        School s = q.store().currentSchool(q.user());
        return s == null ? new JSONArray() : Json.arr(s.courses);
    }

    /** syllabuses = {date: {"3", "6"}} (JSON text) -> the current class's lessons of those days (staff only). */
    static Object saveSyllabuses(Request q) {
        Account u = q.user();
        Store store = q.store();
        if (!u.isStaff()) throw Failure.forbidden("只有老师可以修改课程表");
        Clazz c = store.currentClass(u);
        if (c == null) throw Failure.notFound("您还没有班级");
        JSONObject days = days(q, "syllabuses");
        School s = store.schools.get(c.scid);
        for (Iterator<String> it = days.keys(); it.hasNext(); ) {
            String date = it.next();
            JSONObject day = days.optJSONObject(date);
            for (String slot : SLOTS) {
                for (String name : day.optString(slot).split(",")) {
                    if (!name.trim().isEmpty() && s != null) s.courses.add(name.trim());
                }
            }
            Json.put(c.syllabuses, date, day);
        }
        for (Account a : store.accounts.values()) {
            if (a.uid != u.uid && store.classesOf(a).contains(c)) store.addClassHint(a.uid, 4, c.cid, 1);
        }
        return null;
    }

    /** -> data [this week of the user's school: {date: {meal: {dish: {photo}}}} Monday to Sunday], exts {activeIndex}. */
    static Object listCookbooks(Request q) {
        Account u = q.user();
        School s = q.store().currentSchool(u);
        if (s == null) throw Failure.notFound("您还没有加入幼儿园");
        q.store().clearSchoolHint(u.uid, 8, s.scid);
        return Reply.of(new JSONArray().put(thisWeek(s.cookbooks))).ext("activeIndex", 0);
    }

    /** -> {meal: {dish: {photo}}} for all five meals: the school's dishes saved so far. */
    static Object listDishes(Request q) {
        School s = q.store().currentSchool(q.user());
        JSONObject out = new JSONObject();
        for (String meal : MEALS) {
            JSONObject known = s == null ? null : s.dishes.optJSONObject(meal);
            Json.put(out, meal, known == null ? new JSONObject() : Json.copy(known));
        }
        return out;
    }

    /** cookbooks = {date: {meal: {dish: {photo}}}} (JSON text) -> the school's menu of those days (director only). */
    static Object saveCookbooks(Request q) {
        Account u = q.user();
        Store store = q.store();
        if (u.role != Account.DIRECTOR) throw Failure.forbidden("只有园长可以修改食谱");
        School s = store.currentSchool(u);
        if (s == null) throw Failure.notFound("您还没有加入幼儿园");
        JSONObject days = days(q, "cookbooks");
        for (Iterator<String> it = days.keys(); it.hasNext(); ) {
            String date = it.next();
            JSONObject day = days.optJSONObject(date);
            for (String meal : MEALS) {
                if (!day.has(meal)) continue;
                JSONObject dishes = day.optJSONObject(meal);
                if (dishes == null) throw Failure.badParam("参数错误：cookbooks");
                for (Iterator<String> names = dishes.keys(); names.hasNext(); ) {
                    String name = names.next();
                    JSONObject dish = dishes.optJSONObject(name);
                    if (dish == null) throw Failure.badParam("参数错误：cookbooks");
                    if (!dish.has("photo")) Json.put(dish, "photo", "");
                    JSONObject known = s.dishes.optJSONObject(meal);
                    if (known == null) Json.put(s.dishes, meal, known = new JSONObject());
                    if (!name.trim().isEmpty() && (!known.has(name) || !dish.optString("photo").isEmpty())) {
                        Json.put(known, name, Json.copy(dish));
                    }
                }
            }
            Json.put(s.cookbooks, date, day);
        }
        for (Account a : store.accounts.values()) {
            boolean member = a.isStaff() ? a.scid == s.scid
                    : store.classesOf(a).stream().anyMatch(c -> c.scid == s.scid);
            if (a.uid != u.uid && member) store.addSchoolHint(a.uid, 8, s.scid, 1);
        }
        return null;
    }

    /** The field's week: an object of "yyyy-MM-dd" -> day object; refused otherwise. */
    private static JSONObject days(Request q, String field) {
        JSONObject days = q.jsonObject(field);
        if (days == null) throw Failure.badParam("参数错误：" + field);
        for (Iterator<String> it = days.keys(); it.hasNext(); ) {
            String date = it.next();
            try {
                LocalDate.parse(date, Store.DATE);
            } catch (DateTimeParseException e) {
                throw Failure.badParam("参数错误：" + field);
            }
            if (days.optJSONObject(date) == null) throw Failure.badParam("参数错误：" + field);
        }
        return days;
    }

    /** This week, Monday to Sunday, each day as stored (a copy) or {}. */
    private static JSONObject thisWeek(JSONObject byDate) {
        JSONObject week = new JSONObject();
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        for (int i = 0; i < 7; i++) {
            String date = monday.plusDays(i).format(Store.DATE);
            JSONObject day = byDate.optJSONObject(date);
            Json.put(week, date, day == null ? new JSONObject() : Json.copy(day));
        }
        return week;
    }
}
