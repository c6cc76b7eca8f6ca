/*
 * Keeps a list of tag names in default shared preferences under the key "tag", stored as one
 * comma-joined string. The constructor loads and splits it, falling back to the page database when
 * nothing is stored, and each mutating method writes the whole list back.
 */
package app.browser.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class TagStore {
    private Context context;
    private SharedPreferences prefs;
    private List<String> tags;

    public TagStore(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        tags = new ArrayList<>();

        String tag = prefs.getString("tag", null);

        if (tag != null) {
            String[] ts = tag.split(",");

            for (String t : ts) {
                tags.add(t);
            }
        }

        // Migration runs whenever the list is empty, so with no tags anywhere the database is read
        // on every construction.
        if (tags.size() == 0) {
            migrateLegacyTags();
        }
    }

    private void save() {
        String prefTag = null;

        for (int i = 0; i < tags.size(); i++) {
            if (i == 0) {
                prefTag = tags.get(i);
            } else {
                prefTag += "," + tags.get(i);
            }
        }

        // With an empty list prefTag stays null, and putString with null removes the key; commit()
        // writes synchronously.
        prefs.edit().putString("tag", prefTag).commit();
    }

    public void add(String tag) {
        tags.add(tag);

        save();
    }

    /**
     * Returns the live list; changes made through it are not saved until a later add, remove or
     * set.
     */
    public List<String> getTags() {
        return tags;
    }

    public String[] getTagArray() {
        return tags.toArray(new String[0]);
    }

    public void migrateLegacyTags() {
        PageDatabase db = new PageDatabase(context);

        db.open();

        tags = db.getAllTags();

        db.close();

        save();
    }

    public void remove(int i) {
        tags.remove(i);

        save();
    }

    public void set(int i, String tag) {
        tags.set(i, tag);

        save();
    }
}
