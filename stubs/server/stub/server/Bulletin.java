/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

/** A notice of a class (cid > 0) or of a whole school (cid 0). */
public final class Bulletin {
    public int bid;
    public int scid;
    public int cid;
    /** The author; only they may modify or remove it. */
    public int uid;
    public String title;
    public String content;
    /** [{url, thumbnail}] */
    public JSONArray images = new JSONArray();
    /** The notice's web page; null for a plain notice (the app itself writes only plain ones). */
    public String url;
    public String created;
    /** Users who opened it (bulletin/get). */
    public final Set<Integer> readers = new LinkedHashSet<>();
}
