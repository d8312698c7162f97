/*
 * Runs the whole hot-update path against the local server. Each test offers packages in a fresh
 * folder, launches ExampleActivity and checks toasts, dialogs, the installed patch file, the
 * recorded versions, and whether the game started or the process was killed. setUp empties the
 * bundle store and tearDown stops the server, so every test must call launchGame. check runs one
 * more update from a chosen context, with a hook between the server's answer and the download.
 */
package net.jaltador.small;

import static net.jaltador.small.example.RunExample.gameStarts;
import static net.jaltador.small.example.RunExample.loopUntil;
import static net.jaltador.small.example.RunExample.restarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.anfeng.pay.AnFengSDK;

import net.jaltador.small.example.ExampleActivity;
import net.jaltador.small.example.RunExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import example.hotupdate.HotUpdateServer;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final File patch = new File(UpgradeManager.DOWNLOAD_DIR, "com.anfeng.pay.apk");
    private HotUpdateServer server;
    private Activity game;
    private File patches;

    @Before
    public void setUp() throws Exception {
        Patches.clearStore();
        patches = folder.newFolder("patches");
    }

    @After
    public void tearDown() {
        server.stop();
        // The flag is static, so it would otherwise carry into later tests.
        AnFengSDK.isRestartApp = false;
    }

    private File offer(String configIni) throws Exception {
        // The server reads this name as package com.anfeng.pay at version 6000.
        return Patches.apk(new File(patches, "com.anfeng.pay-6000.apk"), configIni, null);
    }

    private void launchGame(String appId, String appKey) throws Exception {
        server = RunExample.serve(patches, appId, appKey);
        game = Robolectric.setupActivity(ExampleActivity.class);
        loopUntil(() -> gameStarts() > 0 || restarted());
    }

    @Test
    public void updateIsInstalledThenNotFetchedAgain() throws Exception {
        offer("pkg=anfeng\n");
        launchGame("1001", "examplekey");
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowToast.showedToast("更新成功"));
        assertTrue(patch.exists());
        assertEquals(Map.of("com.anfeng.pay", 6000), Small.getBundleVersions());
        assertEquals(1, gameStarts());

        // Version 6000 is now installed, so the second launch starts the game with no new toast.
        Robolectric.setupActivity(ExampleActivity.class);
        loopUntil(() -> gameStarts() > 1);
        assertEquals(2, gameStarts());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void packageNotMarkedAnfengIsNotInstalled() throws Exception {
        // A config.ini naming another pkg leaves nothing installed or recorded, yet the game still
        // starts.
        offer("pkg=other\n");
        launchGame("1001", "examplekey");
        assertFalse(patch.exists());
        assertEquals(Map.of(), Small.getBundleVersions());
        assertEquals(1, gameStarts());
    }

    @Test
    public void wrongAppKeyIsRefused() throws Exception {
        offer("pkg=anfeng\n");
        // The server checks signatures with otherkey, so the request gets bad sign: no toast, no
        // version, and the game starts.
        launchGame("1001", "otherkey");
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(Map.of(), Small.getBundleVersions());
        assertEquals(1, gameStarts());
    }

    @Test
    public void failedDownloadToastsAndStartsTheGame() throws Exception {
        // The folder is still empty here, so launching installs nothing; the package is offered
        // only for the check below.
        launchGame("1001", "examplekey");
        File offered = offer("pkg=anfeng\n");
        // Deleting the file after the answer arrives makes the download get 404, and check still
        // finishes.
        assertTrue(check(game, offered::delete));
        assertTrue(ShadowToast.showedToast("更新失败"));
        assertFalse(patch.exists());
    }

    @Test
    public void restartIsScheduledAfterTheUpdate() throws Exception {
        // With restart on, the process is killed in place of onFinish, so the game never starts.
        AnFengSDK.isRestartApp = true;
        offer("pkg=anfeng\n");
        launchGame("1001", "examplekey");
        assertTrue(restarted());
        assertTrue(patch.exists());
        assertEquals(0, gameStarts());
    }

    @Test
    public void zipCommentConfigSignsTheRequest() throws Exception {
        offer("pkg=anfeng\n");
        // The server serves only app 2002 with commentkey, and this launch installs nothing.
        launchGame("2002", "commentkey");
        assertEquals(Map.of(), Small.getBundleVersions());

        File apk = Patches.apk(folder.newFile(), null, "{\"AF_APPID\":2002,\"AF_APPKEY\":\"commentkey\",\"AF_CHANNELID\":9}");
        // The zip comment of the posed installed package supplies app 2002 and its key, so the
        // request is signed right and 6000 is recorded.
        assertTrue(check(UpgradeManagerTest.installedFrom(game, apk), () -> { }));
        assertEquals(Map.of("com.anfeng.pay", 6000), Small.getBundleVersions());
    }

    /** Checks for updates from the context; runs onAnswer once the server has answered. */
    private static boolean check(Context context, Runnable onAnswer) throws InterruptedException {
        AtomicBoolean finished = new AtomicBoolean();
        new UpgradeManager(context).checkUpdate(() -> finished.set(true));
        // Polls in 10 ms steps, up to about 20 s, until the main looper has work; onAnswer runs
        // even on timeout.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        onAnswer.run();
        loopUntil(finished::get);
        return finished.get();
    }
}
