/*
 * A String-to-String tag map that caches a sorted list of "key=value" strings. put, putAll and
 * remove set a changed flag, and tagList rebuilds the list only while that flag is set.
 */
package model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Tags extends HashMap<String, String> {

    String[] sortedList = null;
    private boolean changed = true;

    /**
     * Negative capacities are raised to zero; readSHP can pass a negative value for features with
     * fewer than two properties.
     */
    public Tags(int i) {
        super(Math.max(i, 0));
    }

    public Tags() {
        this(0);
    }

    public boolean put(Tag tag) {
        changed = true;
        // Returns true when the key had no earlier non-null value.
        return put(tag.getKey(), tag.getValue()) == null;
    }

    @Override
    public String put(String key, String value) {
        changed = true;
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> m) {
        changed = true;
        super.putAll(m);
    }

    @Override
    public String remove(Object o) {
        changed = true;
        return super.remove(o);
    }

    /**
     * Rebuilds the sorted list only after put, putAll or remove.
     */
    public String[] tagList() {
        if (changed) {
            ArrayList<String> pairs = new ArrayList<String>(this.size());
            int i = 0;
            String[] list;
            for (Map.Entry<String, String> entry : this.entrySet()) {
                pairs.add(entry.getKey() + "=" + entry.getValue());
            }
            // Sorting whole "key=value" strings orders the list by key first; for example,
            // {name=A, amenity=pub} gives [amenity=pub, name=A].
            Collections.sort(pairs);
            list = new String[pairs.size()];
            for (String pair : pairs) {
                list[i++] = pair;
            }
            sortedList = list;
        }
        if(sortedList==null)sortedList = new String[0];
        // Callers share the cached array, so changing its elements changes what later calls return
        // until the map itself changes.
        changed=false;
        return sortedList;
    }

}
