package net.jaltador.small.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import net.jaltador.small.UpgradeManager;

/**
 * The host game's launcher activity: it checks for hot updates, then starts the game.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new UpgradeManager(this).checkUpdate(new UpgradeManager.FinishListener() {
            @Override
            public void onFinish() {
                Log.i("ExampleActivity", "game starts");
            }
        });
    }
}
