/*
 * Shows whether the bot is paused and opens the rules, settings and legal notice screens from its
 * buttons. The paused label is drawn from the "paused" file each time the screen becomes visible.
 * While the screen is visible, a receiver for "syvovex.wachatbot.updateui" redraws it from that
 * broadcast's "paused" extra. onStart and onStop must keep the register and unregister calls
 * paired.
 */
package syvovex.wachatbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * The launcher: whether the bot is paused, and the way to the rules, the settings and the legal
 * notice.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        open(R.id.openRules, Rules.class);
        open(R.id.openSettings, Settings.class);
        open(R.id.openLegalNotice, LegalNotice.class);
    }

    /**
     * One click listener per button; each starts the given activity class from this screen.
     */
    private void open(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    /**
     * The "paused" file is the one that FireReceiver writes and WhatsAppAutoReply checks.
     */
    private void showPaused(boolean paused) {
        TextView pausedState = findViewById(R.id.pausedState);
        pausedState.setText(paused ? R.string.botPaused : R.string.botRunning);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read from the file because broadcasts sent while the screen was stopped never reach the
        // receiver.
        showPaused(getFileStreamPath("paused").exists());
        registerReceiver(updateReceiver, new IntentFilter("syvovex.wachatbot.updateui"));
    }

    @Override
    protected void onStop() {
        unregisterReceiver(updateReceiver);
        super.onStop();
    }

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra shows the bot as running.
            showPaused(intent.getBooleanExtra("paused", false));
        }
    };
}
