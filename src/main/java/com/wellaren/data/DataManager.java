/*
 * Reads assets/data.json once in the constructor into a Config with its Theme and a list of
 * Modules, in file order, then serves them from memory. Every module field is required: a missing
 * key or bad value throws, wrapped as IllegalStateException.
 */
package com.wellaren.data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads the app's data, the theme and the modules, from assets/data.json. */
public final class DataManager {
    private final Config config = new Config();
    private final List<Module> modules = new ArrayList<Module>();

    public DataManager(Context context) {
        try {
            InputStream in = context.getAssets().open("data.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; each chunk is copied
            // whole before the next read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The whole file is decoded as UTF-8 only once all bytes are in, so a multi-byte
            // character split across two reads stays whole.
            JSONObject json = new JSONObject(out.toString("UTF-8"));

            JSONObject theme = json.getJSONObject("theme");
            config.theme = new Theme();
            config.theme.PrimaryBgColor = theme.getString("PrimaryBgColor");
            config.theme.ActionBarBgColor = theme.getString("ActionBarBgColor");

            JSONArray items = json.getJSONArray("modules");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Module module = new Module();
                module.id = item.getLong("id");
                module.guid = item.getString("guid");
                module.title = item.getString("title");
                module.type = item.getString("type");
                module.data = item.getString("data");
                modules.add(module);
            }
        } catch (Exception ex) {
            // Any failure, including a missing asset or a malformed entry, ends construction; no
            // partial data is left usable.
            throw new IllegalStateException("assets/data.json cannot be read", ex);
        }
    }

    public Config getConfig() {
        return config;
    }

    public List<Module> getModules() {
        // The returned list is the stored one, so the navigation's positions line up with this
        // order.
        return modules;
    }

    /** The module with this id, or null. */
    public Module getModule(long moduleId) {
        for (Module module : modules) {
            // Linear search; with duplicate ids the first module in the file wins.
            if (module.id == moduleId) {
                return module;
            }
        }
        return null;
    }

    public Web getWeb(long moduleId) {
        // A Module is a Web, so the same lookup serves; an unknown id gives null.
        return getModule(moduleId);
    }
}
