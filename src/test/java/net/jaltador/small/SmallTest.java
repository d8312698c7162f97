/*
 * Checks Small's manifest merging and version records on a store emptied before each test.
 */
package net.jaltador.small;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SmallTest {

    @Before
    public void clearStore() {
        Patches.clearStore();
    }

    @Test
    public void manifestMergesUnlessForced() throws Exception {
        assertTrue(Small.updateManifest(manifest("a", 1, "b", 1), true));
        assertTrue(Small.updateManifest(manifest("b", 2), false));
        // The non-forced update kept a and replaced b; upgrading copies the manifest versions into
        // the installed record.
        assertEquals(Map.of("a", 1, "b", 2), upgradeAll("a", "b"));
        // Forcing replaces the whole list, so a leaves the manifest, while updateManifest leaves
        // recorded versions alone.
        assertTrue(Small.updateManifest(manifest("c", 3), true));
        assertNull(Small.getBundle("a"));
        assertNull(Small.getBundle("unlisted"));
        Small.getBundle("c").upgrade();
        assertEquals(3, (int) Small.getBundleVersions().get("c"));
    }

    @Test
    public void manifestWithoutBundlesIsRefused() throws Exception {
        Small.updateManifest(manifest("a", 1), true);
        // An object without a bundles array is refused, and the earlier manifest with a:1 remains.
        assertFalse(Small.updateManifest(new JSONObject("{\"pkg\":\"b\",\"version\":2}"), true));
        assertEquals(Map.of("a", 1), upgradeAll("a"));
    }

    private static Map<String, Integer> upgradeAll(String... pkgs) throws Exception {
        // A pkg missing from the manifest gives null here, and so a NullPointerException.
        for (String pkg : pkgs) Small.getBundle(pkg).upgrade();
        return Small.getBundleVersions();
    }

    private static JSONObject manifest(Object... pkgVersions) throws Exception {
        StringBuilder bundles = new StringBuilder();
        // Arguments alternate pkg and version: manifest("a", 1, "b", 2) gives
        // {"bundles":[{"pkg":"a","version":1},{"pkg":"b","version":2}]}, and an odd count throws.
        for (int i = 0; i < pkgVersions.length; i += 2) {
            bundles.append(i == 0 ? "" : ",").append("{\"pkg\":\"").append(pkgVersions[i])
                    .append("\",\"version\":").append(pkgVersions[i + 1]).append('}');
        }
        return new JSONObject("{\"bundles\":[" + bundles + "]}");
    }
}
