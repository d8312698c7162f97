/*
 * Drives the host game end to end under Robolectric and prints what a player would see. serve
 * starts the local update server and routes the JVM's HTTP traffic to it. loopUntil pumps the main
 * looper while network threads run, and gameStarts and restarted read the two ways a launch can
 * end. run chains these, then prints toasts, dialog texts, the installed patch and the recorded
 * versions; HotUpdateTest reuses the helpers.
 */
package net.jaltador.small.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import net.jaltador.small.Small;
import net.jaltador.small.UpgradeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import example.hotupdate.HotUpdateServer;

/**
 * Runs the host game under Robolectric against the hot-update server stand-in:
 * mvn -q test -Dtest=RunExample -Dpatches=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    /** Starts the server stand-in on the folder and sends the client's requests to it. */
    public static HotUpdateServer serve(File patches, String appId, String appKey) throws IOException {
        HotUpdateServer server = new HotUpdateServer(appId, appKey, patches);
        System.setProperty("anfeng.debug", "true");
        // With these properties set, plain HTTP requests made by the JVM go to the local server,
        // whatever host their URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Runs the main looper, its clock going on 100 ms a turn, until done or 20 s have passed. */
    public static void loopUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, and on timeout the method just returns, so callers must
        // test the condition again.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each turn moves the looper clock 100 ms and runs whatever falls due, so delayed
            // callbacks fire without real waiting; the 10 ms sleep lets other threads post their
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    public static int gameStarts() {
        // ExampleActivity logs under this tag once per onFinish, so this counts game starts.
        return ShadowLog.getLogsForTag("ExampleActivity").size();
    }

    public static boolean restarted() {
        return ShadowProcess.wasKilled(Process.myPid());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getInt gives 0 when AF_APPID is absent, and the server then expects app id 0.
        android.os.Bundle metaData = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        HotUpdateServer server = serve(new File(System.getProperty("patches", "patches")),
                String.valueOf(metaData.getInt("AF_APPID")), metaData.getString("AF_APPKEY"));
        try {
            Robolectric.setupActivity(ExampleActivity.class);
            // An update with restart kills the process instead of calling onFinish, so either
            // outcome ends the wait.
            loopUntil(() -> gameStarts() > 0 || restarted());
        } finally {
            // Placed in finally so the port closes even if setup or the loop throws.
            server.stop();
        }
        for (Toast toast : shadowOf(app).getShownToasts()) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) printTexts(dialog.getWindow().getDecorView());
        File patch = new File(UpgradeManager.DOWNLOAD_DIR, "com.anfeng.pay.apk");
        System.out.println("patch " + patch + (patch.exists() ? " installed" : " not installed"));
        System.out.println("installed versions: " + Small.getBundleVersions());
        System.out.println(gameStarts() > 0 ? "the game started" : restarted() ? "the app restarts" : "the game did not start");
    }

    /**
     * Walks the tree depth first in child order; empty text views and other leaf views print
     * nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("dialog: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
