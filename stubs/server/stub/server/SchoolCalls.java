/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kindergarten: its introduction and contact record (school/modify; school/get is in
 * AccountCalls), the school search, and a parent's application to a class (gate/*).
 */
final class SchoolCalls {
    private SchoolCalls() {}

    /** Schools per school/listSchools page. */
    static final int SCHOOL_PAGE = 20;

    static void register(Routes routes) {
        routes.add("school/modify", SchoolCalls::modify)
              .add("school/listSchools", SchoolCalls::listSchools);
    }

    /**
     * photos = JSON {category, text, images:[url]}: that introduction section, replaced or added
     * (images stored as {url, thumbnail}; a section sent without images keeps none); without
     * photos: name, tel, address, description, the contact record. -> the school (see
     * School.toJson). Directors of the school only.
     */
    static Object modify(Request q) {
        Account u = q.user();
        School s = q.store().schools.get(u.scid);
        if (u.role != Account.DIRECTOR || s == null) throw Failure.forbidden("只有园长可以修改幼儿园资料");
        JSONObject section = q.jsonObject("photos");
        if (section == null) {
            s.name = q.need("name", "请输入幼儿园名称");
            s.tel = q.str("tel").trim();
            s.address = q.str("address").trim();
            s.description = q.str("description").trim();
            return s.toJson(q.store(), q.baseUrl());
        }
        String category = section.optString("category").trim();
        if (category.isEmpty()) throw Failure.badParam("参数错误：category");
        JSONArray urls = section.optJSONArray("images");
        JSONArray images = new JSONArray();
        for (int i = 0; urls != null && i < urls.length(); i++) {
            images.put(Json.obj("url", urls.optString(i), "thumbnail", urls.optString(i)));
        }
        int at = 0;
        while (at < s.photos.length() && !category.equals(s.photos.optJSONObject(at).optString("category"))) at++;
        try {
            s.photos.put(at, Json.obj("category", category, "text", section.optString("text"), "images", urls == null ? null : images));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return s.toJson(q.store(), q.baseUrl());
    }

    /**
     * keyword (part of the name, may be empty), [province], [city], [county] (dids), page (1-based)
     * -> [{scid, name, address (districts and street)}] of the matching schools, SCHOOL_PAGE a page.
     */
    static Object listSchools(Request q) {
        Store store = q.store();
        String keyword = q.str("keyword").trim().toLowerCase();
        int province = q.integer("province", 0), city = q.integer("city", 0), county = q.integer("county", 0);
        int skip = (Math.max(1, q.integer("page", 1)) - 1) * SCHOOL_PAGE;
        JSONArray out = new JSONArray();
        for (School s : store.schools.values()) {
            if ((province > 0 && s.province != province) || (city > 0 && s.city != city)
                    || (county > 0 && s.county != county) || !s.name.toLowerCase().contains(keyword)) continue;
            if (skip-- > 0) continue;
            if (out.length() == SCHOOL_PAGE) break;
            String where = store.districtName(s.province) + store.districtName(s.city) + store.districtName(s.county);
            out.put(Json.obj("scid", s.scid, "name", s.name, "address", where + s.address));
        }
        return out;
    }
}
