/*
 * Screen that loads a message, a contact string and two flags from the launching intent and
 * returns the edited values as a result intent. Several messages are stored as one string joined
 * by "%!!!%". On load, the first part fills the fixed field and each later part gets a new
 * EditText recorded in extraMessageFields. On save, the fields are trimmed and joined again. A
 * separate button finishes with result code 2.
 */
package syvovex.wachatbot;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import syvovex.wachatbot.ui.PluginBaseActivity;

public class TaskerEditSendMessage extends PluginBaseActivity {

    /**
     * Lists the extra fields in screen order. Each entry is also a child of linearLayoutMessage,
     * so the list and the layout must change together for removal to take the right view.
     */
    List<EditText> extraMessageFields = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tasker_send_message_edit);
		// The status bar colour and task description need API 21, so older devices keep their
		// defaults.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(this.getResources().getColor(R.color.statusBar));
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(),R.mipmap.ic_launcher);
            this.setTaskDescription(new ActivityManager.TaskDescription(this.getString(R.string.app_name), icon, this.getResources().getColor(R.color.actionBar)));
        }

        final Intent intent = this.getIntent();
        Button setConfig = this.findViewById(R.id.setSendMessageTasker);
        Button addField = this.findViewById(R.id.addMessage);
        Button removeField = this.findViewById(R.id.removeMessage);
        Button restartWa = this.findViewById(R.id.restartWA);
        EditText message = this.findViewById(R.id.message);
        EditText contacts = this.findViewById(R.id.contacts);
        CheckBox blueTicks = this.findViewById(R.id.blueTicks);
        CheckBox manualRestart = this.findViewById(R.id.manualRestart);
        // The blueTicks and message extras are used without a presence check, so they must be
        // present; manualRestart may be absent.
        contacts.setText(intent.getStringExtra("number"));
        if (intent.getStringExtra("blueTicks").equals("1")) {
            blueTicks.setChecked(true);
        }

        if (intent.hasExtra("manualRestart") && intent.getStringExtra("manualRestart").equals("1")) {
            manualRestart.setChecked(true);
        }

        // Create an additional edit field for each extra chat message
        ViewGroup layout = this.findViewById(R.id.linearLayoutMessage);
        // For example, "Hi%!!!%Bye" gives ["Hi","Bye"]: "Hi" goes in the fixed field and "Bye" in
        // one extra field. split drops trailing empty parts, so "Hi%!!!%" yields only ["Hi"].
        String[] splits = intent.getStringExtra("message").split("%!!!%");
        message.setText(splits[0]);

        for (int i = 1; i < splits.length; i++) {
            EditText editText = new EditText(this);
            editText.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.out_line_transparent_background, null));
            // Sizes are in dp converted to pixels. At density 2.0 that is 16 px padding and a 10
            // px bottom margin. The cast truncates, so density 1.5 gives 12 and 7.
            int padding = (int) (8 * this.getResources().getDisplayMetrics().density);
            editText.setPadding(padding, padding, padding, padding);
            int margin = (int) (5 * this.getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, margin);
            extraMessageFields.add(editText);
            // These params are replaced by the LinearLayout params passed to addView, which carry
            // the bottom margin.
            editText.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            editText.setText(splits[i]);
            layout.addView(editText, params);
        }

        setConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText message = TaskerEditSendMessage.this.findViewById(R.id.message);
                EditText contacts = TaskerEditSendMessage.this.findViewById(R.id.contacts);
                CheckBox blueTicks = TaskerEditSendMessage.this.findViewById(R.id.blueTicks);
                CheckBox manualRestart = TaskerEditSendMessage.this.findViewById(R.id.manualRestart);
                String mText = message.getText().toString().trim();
                String cText = contacts.getText().toString().trim();

                // Blank extra fields are skipped; for example, fixed "Hi" with extras "" and "Bye"
                // saves "Hi%!!!%Bye".
                for (int i = 0; i < extraMessageFields.size(); i++) {
                    String text = extraMessageFields.get(i).getText().toString().trim();

                    if (!text.equals("")) {
                        mText += "%!!!%" + text;
                    }

                }

                String bText = blueTicks.isChecked() ? "1" : "0";
                String rText = manualRestart.isChecked() ? "1" : "0";
                // Both the combined message and the contacts must be non-empty. If the fixed field
                // is empty but an extra field is filled, mText is "%!!!%Bye", which passes and
                // reloads with an empty fixed field.
                if (!mText.equals("") && !cText.equals("")) {
                    Intent resultIntent = new Intent();
                    // The text is returned under the key sendMessage, not under the message key
                    // read at start.
                    resultIntent.putExtra("sendMessage", mText);
                    resultIntent.putExtra("number", cText);
                    resultIntent.putExtra("blueTicks", bText);
                    resultIntent.putExtra("manualRestart", rText);
                    TaskerEditSendMessage.this.setResult(Activity.RESULT_OK, resultIntent);
                    TaskerEditSendMessage.this.finish();
                } else {
                    Toast.makeText(TaskerEditSendMessage.this.getApplicationContext(), TaskerEditSendMessage.this.getString(R.string.emptyNotAllowedTaskerSendMessage), Toast.LENGTH_SHORT).show();
                }

            }
        });
        addField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup layout = TaskerEditSendMessage.this.findViewById(R.id.linearLayoutMessage);
                EditText editText = new EditText(TaskerEditSendMessage.this);
                editText.setBackground(ResourcesCompat.getDrawable(TaskerEditSendMessage.this.getResources(), R.drawable.out_line_transparent_background, null));
                int padding = (int) (8 * TaskerEditSendMessage.this.getResources().getDisplayMetrics().density);
                editText.setPadding(padding, padding, padding, padding);
                int margin = (int) (5 * TaskerEditSendMessage.this.getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, margin);
                extraMessageFields.add(editText);
                editText.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.addView(editText, params);
            }
        });
        removeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup layout = TaskerEditSendMessage.this.findViewById(R.id.linearLayoutMessage);
                // Removes the last extra field from both the layout and the list. It does nothing
                // when only the fixed field remains.
                if (extraMessageFields.size() > 0) {
                    layout.removeView(extraMessageFields.get(extraMessageFields.size() - 1));
                    extraMessageFields.remove(extraMessageFields.size() - 1);
                }
            }
        });
        restartWa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // Result code 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller
                // can tell this button apart. The intent carries no extras.
                TaskerEditSendMessage.this.setResult(2, resultIntent);
                TaskerEditSendMessage.this.finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home arrow closes the screen without setting a result, so the caller gets the
        // default RESULT_CANCELED.
        if (menuItem.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else
            return super.onOptionsItemSelected(menuItem);
    }

    /**
     * This and the following lifecycle overrides only call the superclass and add no behaviour.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
