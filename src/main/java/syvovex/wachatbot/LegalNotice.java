/*
 * Shows a legal notice screen whose text comes from Firebase Remote Config, with an up arrow back
 * and a button that opens the notice website in a Custom Tab. The screen visit and each website
 * open are logged as analytics events. Local defaults are set before the fetch, so when it
 * finishes, successful or not, the text view shows either the newly activated value or the
 * default.
 */
package syvovex.wachatbot;

import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class LegalNotice extends AppCompatActivity {

    private FirebaseAnalytics analytics;
    private FirebaseRemoteConfig remoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_notice);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        analytics = FirebaseAnalytics.getInstance(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // With defaults from XML in place, getString("legal_notice") has a value even when the
        // fetch below fails.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        Bundle eventBundle = new Bundle();
        eventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "legal_notice");
        analytics.logEvent("legal_notice", eventBundle);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
                customTabsIntent.setShowTitle(true);
                customTabsIntent.setToolbarColor(getResources().getColor(R.color.statusBar));
                // Opens the page in a Custom Tab coloured like the status bar, with the page title
                // shown.
                customTabsIntent.build().launchUrl(LegalNotice.this, Uri.parse("https://legal-notice.example/"));
                Bundle eventBundle = new Bundle();
                eventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "legal_notice_website");
                analytics.logEvent("legal_notice_website", eventBundle);
            }
        });
        // Fetch remote config with a cache expiration of 900 seconds
        remoteConfig.fetch(900L).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Fetched values are activated only on success; otherwise the text is read from
                // the values already active or from the defaults.
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();
                }

                TextView content = findViewById(R.id.content);
                // '#' in the config value becomes a line break, so "a#b" is shown on two lines.
                content.setText(remoteConfig.getString("legal_notice").replace("#", "\n"));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Up closes the screen; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
