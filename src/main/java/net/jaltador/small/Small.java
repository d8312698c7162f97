/*
 * Keeps a package manifest and the installed versions as two JSON files under the base folder. The
 * manifest's bundles array holds entries with pkg and version; readBundles maps them by pkg, and
 * both updateManifest and getBundle build on that map. Installed versions are a flat object from
 * pkg to version, written by setBundleVersion through Bundle.upgrade and read by
 * getBundleVersions, each call rereading and rewriting the whole file.
 */
package net.jaltador.small;

import net.jaltador.small.util.FileStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 插件包登记：清单存于 bundle.json，已安装版本存于 versions.json
 */
public class Small {

    final static File MANIFEST_FILE = new File(UpgradeManager.BASE_DIR, "bundle.json");

    final static File VERSIONS_FILE = new File(UpgradeManager.BASE_DIR, "versions.json");

    /**
     * 保存清单；force 时整体替换，否则同 pkg 的条目替换，其余保留
     */
    public static boolean updateManifest(JSONObject manifest, boolean force) {
        JSONArray bundles = manifest.optJSONArray("bundles");
        // A manifest with no bundles array leaves the stored file untouched.
        if (bundles == null) return false;
        try {
            // LinkedHashMap keeps the stored order, and a replaced pkg keeps its place: stored
            // [a:1, b:1] merged with [b:2] gives [a:1, b:2], while forced gives only [b:2].
            // Without force, a stored file that can't be read fails the whole update.
            Map<String, JSONObject> merged = byPkg(force ? new LinkedHashMap<String, JSONObject>() : readBundles(), bundles);
            JSONObject stored = new JSONObject();
            stored.put("bundles", new JSONArray(merged.values()));
            FileStore.write(MANIFEST_FILE, stored.toString());
            return true;
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Bundle getBundle(String pkg) {
        try {
            JSONObject bundle = readBundles().get(pkg);
            // The version is the manifest's, not the installed one; an unlisted pkg or a read
            // error gives null.
            return bundle == null ? null : new Bundle(pkg, bundle.getInt("version"));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Map<String, Integer> getBundleVersions() {
        Map<String, Integer> versions = new HashMap<>();
        try {
            JSONObject json = readJson(VERSIONS_FILE);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String pkg = it.next();
                versions.put(pkg, json.getInt(pkg));
            }
        } catch (JSONException | IOException e) {
            // On a bad value, the versions read so far are still returned.
            e.printStackTrace();
        }
        return versions;
    }

    static void setBundleVersion(String pkg, int version) throws JSONException, IOException {
        JSONObject json = readJson(VERSIONS_FILE);
        json.put(pkg, version);
        FileStore.write(VERSIONS_FILE, json.toString());
    }

    private static Map<String, JSONObject> readBundles() throws JSONException, IOException {
        // A missing manifest file gives an empty map.
        return byPkg(new LinkedHashMap<String, JSONObject>(), readJson(MANIFEST_FILE).optJSONArray("bundles"));
    }

    /**
     * 把清单条目按 pkg 放入 bundles，同 pkg 的替换
     */
    private static Map<String, JSONObject> byPkg(Map<String, JSONObject> bundles, JSONArray array) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject bundle = array.getJSONObject(i);
            // A later entry with the same pkg replaces an earlier one, and an entry without pkg
            // throws.
            bundles.put(bundle.getString("pkg"), bundle);
        }
        return bundles;
    }

    private static JSONObject readJson(File file) throws JSONException, IOException {
        return file.exists() ? new JSONObject(FileStore.read(file)) : new JSONObject();
    }
}
