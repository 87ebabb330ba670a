/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** A class album. */
public final class Album {
    public int paid;
    public int scid;
    public int cid;
    /** The author; only they may modify or remove it. */
    public int uid;
    public String description = "";
    /** [{url, thumbnail}] */
    public JSONArray photos = new JSONArray();
    public String created;
    public final Set<Integer> favours = new LinkedHashSet<>();
    /** {uid, content, created}, oldest first. */
    public final List<JSONObject> comments = new ArrayList<>();
}
