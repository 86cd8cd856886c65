package syvovex.wachatbot.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that Tasker/Locale opens to set up this plug-in's conditions and actions.
 */
public abstract class PluginBaseActivity extends AppCompatActivity {
}
