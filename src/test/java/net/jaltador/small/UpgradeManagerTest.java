/*
 * Tests UpgradeManager's helpers one by one on a cleared store: the device id file, the
 * zip-comment channel, the pay package version, the host version name and the restart.
 * installedFrom lets a test pose any package file as the host's installed APK.
 */
package net.jaltador.small;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Process;

import net.jaltador.small.example.ExampleActivity;
import net.jaltador.small.util.FileStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearStore() {
        Patches.clearStore();
    }

    @Test
    public void deviceIdIsReadBackFromAfuniqueid() throws Exception {
        String id = UpgradeManager.getDeviceId(app);
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        // The id is stored in .afuniqueid, and afterwards the file's content is returned as is,
        // even when it is not hex.
        assertEquals(id, FileStore.read(new File(app.getFilesDir(), ".afuniqueid")));
        FileStore.write(new File(app.getFilesDir(), ".afuniqueid"), "kept");
        assertEquals("kept", UpgradeManager.getDeviceId(app));
    }

    @Test
    public void apkChannelIsTheZipComment() throws Exception {
        UpgradeManager manager = new UpgradeManager(app);
        // The host's own code path carries no zip comment, giving an empty string.
        assertEquals("", manager.readApkChannel(app));
        String config = "{\"AF_APPID\":2002,\"AF_APPKEY\":\"commentkey\",\"AF_CHANNELID\":9}";
        assertEquals(config, manager.readApkChannel(installedFrom(app, Patches.apk(folder.newFile(), null, config))));
        String longConfig = config.replace("commentkey", "k".repeat(150));
        // A 150-character key makes the comment longer still, and it is still returned whole.
        assertEquals(longConfig, manager.readApkChannel(installedFrom(app, Patches.apk(folder.newFile(), null, longConfig))));
    }

    @Test
    public void payBundleVersionIsTheUpgradedOne() throws Exception {
        // With the store cleared the version is 5788; after upgrade it is the recorded 6001, as a
        // string.
        assertEquals("5788", UpgradeManager.getPayBundleVersion());
        Small.updateManifest(new JSONObject("{\"bundles\":[{\"pkg\":\"com.anfeng.pay\",\"version\":6001}]}"), true);
        Small.getBundle("com.anfeng.pay").upgrade();
        assertEquals("6001", UpgradeManager.getPayBundleVersion());
    }

    @Test
    public void appVersionNameIsTheHosts() {
        assertEquals("1.0.3", new UpgradeManager(app).getAppVersionName());
    }

    @Test
    public void restartSchedulesTheLauncherAndKillsTheProcess() {
        new UpgradeManager(app).restartApp();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm's pending intent opens the launcher activity, and the process is killed after
        // scheduling it.
        assertEquals(ExampleActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The host as installed from the given APK. */
    static Context installedFrom(Context host, File apk) {
        // Only getPackageCodePath is overridden; every other call goes to the host.
        return new ContextWrapper(host) {
            @Override
            public String getPackageCodePath() {
                return apk.getPath();
            }
        };
    }
}
