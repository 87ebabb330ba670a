/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

/** A kindergarten. */
public final class School {
    public int scid;
    public String name;
    /** The menu by date (school/saveCookbooks): "yyyy-MM-dd" -> {"2"|"4"|"6"|"8"|"10": {dish: {photo}}}. */
    public final JSONObject cookbooks = new JSONObject();
    /** The dish library per meal (school/listDishes), grown by the saved menus: meal -> {dish: {photo}}. */
    public final JSONObject dishes = new JSONObject();
    /** The course names (clasx/listCourses), grown by the saved lessons of the school's classes. */
    public final java.util.Set<String> courses = new java.util.LinkedHashSet<>();
    public int province;
    public int city;
    public int county;
    public String address = "";
    public String tel = "";
    public String description = "";
    /** Introduction sections: [{category, text, images:[{url, thumbnail}]}] (school/modify). */
    public JSONArray photos = new JSONArray();
    /** School flag "1": parents in class groups only receive teachers' messages. */
    public boolean actionFlag;
    public String regCode = "";
    public int ownerUid;
    public String created;

    public String shareUrl(String baseUrl) {
        return baseUrl + "/html/school/" + scid + ".html";
    }

    /** school/get data. */
    public JSONObject toJson(Store store, String baseUrl) {
        int students = 0;
        for (Clazz c : store.classesOfSchool(scid)) students += store.studentsOfClass(c.cid).size();
        return Json.obj(
                "scid", scid,
                "name", name,
                "province", province,
                "city", city,
                "county", county,
                "provinceName", store.districtName(province),
                "cityName", store.districtName(city),
                "countyName", store.districtName(county),
                "address", address,
                "tel", tel,
                "description", description,
                "photos", Json.copy(photos),
                "shareUrl", shareUrl(baseUrl),
                "classCount", store.classesOfSchool(scid).size(),
                "teacherCount", store.staffOfSchool(scid).size(),
                "studentCount", students,
                "actionFlag", new JSONArray().put(actionFlag ? 1 : 0),
                "created", created);
    }
}
