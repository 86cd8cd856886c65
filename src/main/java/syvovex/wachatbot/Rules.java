package syvovex.wachatbot;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class Rules extends AppCompatActivity {
	String ruleId;
	String messageText;
	String answerText;
	String disabledLabel;
	String currentState;
	
	ArrayAdapter adapter;

	final ArrayList<RuleItem> rules = new ArrayList<>();

	private FirebaseAnalytics analytics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rules);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            this.getWindow().setStatusBarColor(getResources().getColor(R.color.statusBar));

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), icon, getResources().getColor(R.color.actionBar)));
        }

		analytics = FirebaseAnalytics.getInstance(this);

		// Licence check: the cached value must match this device's id
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String cached = sharedPref.getString("cache", "");
		String uid = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
		
		if(!cached.equals("t" + uid + "k")) {
			new Builder(this)
			.setTitle(getString(R.string.unlicensedTitle))
			.setMessage(getString(R.string.unlicensedMessage))
			.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=" + getPackageName()));
						startActivity(marketIntent);
						finish();
					}
			})
			.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {		
						finish();
					}
			})
			.setCancelable(false)
			.show();
		}

		
		Button addRule = findViewById(R.id.addRule);
		addRule.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Rules.this, AddRule.class);
				startActivity(myIntent);
			}
		});
		
		disabledLabel = getResources().getString(R.string.disabled);
		
		final ListView lv = findViewById(R.id.rules);
		rules.clear();
		Cursor c;
		RuleDatabaseAdapter ruleDatabaseAdapter = new RuleDatabaseAdapter(this);
		ruleDatabaseAdapter.open();
		try {			
			c = ruleDatabaseAdapter.getAllRules();
			int iSend = c.getColumnIndex("receivedMessage"); 
			int iReceive = c.getColumnIndex("sendMessage"); 
			int iNumber = c.getColumnIndex("number"); 
			int iID = c.getColumnIndex("ID"); 
			int iDisabled = c.getColumnIndex("disabled");
			
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				if (c.getString(iDisabled).equals("1"))
					currentState = disabledLabel;
				else
					currentState = "";
				rules.add(new RuleItem (c.getString(iSend), c.getString(iReceive), c.getString(iNumber), c.getString(iID), currentState));
			}
			adapter = new RuleAdapter(this, R.layout.list_item, rules);
			lv.setAdapter(adapter);
			c.close();
				
		} catch (Exception e) {
			Log.e("Database2","Cursor returned empty");
		}
		ruleDatabaseAdapter.close();
		
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v,int position, long id) {
				TextView tv1 = v.findViewById(R.id.item1);
				TextView tv2 = v.findViewById(R.id.item2);
				TextView tvc = v.findViewById(R.id.item3);
				TextView tvi = v.findViewById(R.id.itemId);

				messageText = tv1.getText().toString();
				answerText = tv2.getText().toString();
				String contactText = tvc.getText().toString();
				ruleId = tvi.getText().toString();
				
				messageText = messageText.replaceAll("%!%", "\n");
				answerText = answerText.replaceAll("%!%", "\n");
				
				if(contactText.length() <= 0)
					contactText = "all";

				Builder deleteMessage = new Builder(Rules.this);
				deleteMessage.setTitle(getString(R.string.savedRule));
				deleteMessage.setMessage(getString(R.string.savedRuleMessageReceive) + " " + messageText + getString(R.string.savedRuleMessageAnswer) + " " + answerText + getString(R.string.savedRuleMessageContacts) + " " + contactText);
				deleteMessage.setCancelable(true);
				final String oldContacts = contactText;
				deleteMessage.setPositiveButton(getString(R.string.edit2), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoge, int id) {
						dialoge.cancel();
						messageText = messageText.replaceAll("\n", "%!%");
						answerText = answerText.replaceAll("\n", "%!%");
						Intent myIntent = new Intent(Rules.this, EditRule.class);
						myIntent.putExtra("oldMessage",messageText);
						myIntent.putExtra("oldAnswer", answerText);
						myIntent.putExtra("itemid",ruleId);
						myIntent.putExtra("oldContacts",oldContacts=="all"?"":oldContacts);
						startActivity(myIntent);
					}
				});
				deleteMessage.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoge, int id) {
						dialoge.cancel();

						Builder deleteRule = new Builder(Rules.this);
						deleteRule.setTitle(getString(R.string.delete) + "?");
						deleteRule.setMessage(getString(R.string.deleteMessage));
						deleteRule.setCancelable(true);
						deleteRule.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoge, int id) { dialoge.cancel();	}
						});
						deleteRule.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoge, int id) {
								dialoge.cancel();
								Toast.makeText(getApplicationContext(), getString(R.string.deleted),Toast.LENGTH_SHORT).show();

								Bundle params = new Bundle();
								params.putString("content_type", "deleted");
								analytics.logEvent("rule", params);

								ListView listView = findViewById(R.id.rules);
								rules.clear();
								RuleDatabaseAdapter ruleDatabaseAdapter = new RuleDatabaseAdapter(Rules.this);
								ruleDatabaseAdapter.open();
								try {
									messageText = messageText.replaceAll("\\r?\\n|\\r", "%!%");
									answerText = answerText.replaceAll("\\r?\\n|\\r", "%!%");
									ruleDatabaseAdapter.deleteRule(ruleId).close();
									Cursor c;
									c = ruleDatabaseAdapter.getAllRules();
									int iSend = c.getColumnIndex("receivedMessage");
									int iReceive = c.getColumnIndex("sendMessage"); 
									int iID = c.getColumnIndex("ID");
									int iNumber = c.getColumnIndex("number");
									int iDisabled = c.getColumnIndex("disabled");
									
									for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
										if (c.getString(iDisabled).equals("1"))
											currentState = disabledLabel;
										else
											currentState = "";
										rules.add(new RuleItem (c.getString(iSend), c.getString(iReceive), c.getString(iNumber), c.getString(iID), currentState));
									}
									if (adapter == null) {
										adapter = new RuleAdapter(Rules.this, R.layout.list_item, rules);
										listView.setAdapter(adapter);
									} else
										adapter.notifyDataSetChanged();
									c.close();
								} catch (Exception e) {
									Log.e("Database2","Cursor returned empty");
								}
								ruleDatabaseAdapter.close();
							}
						});

						AlertDialog alert2 = deleteRule.create();
						alert2.show();
				
					}
				});
				deleteMessage.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoge, int id) {
						dialoge.cancel();
					}
				});
				
				AlertDialog alert = deleteMessage.create();
				alert.show();
			}
		});

		lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View v,int position, long id) {
				ListView listView = findViewById(R.id.rules);
				TextView ts = v.findViewById(R.id.item4);
				TextView ti = v.findViewById(R.id.itemId);
				String itemid = ti.getText().toString();

				RuleDatabaseAdapter ruleDatabaseAdapter = new RuleDatabaseAdapter(Rules.this);
				ruleDatabaseAdapter.open();
				if (ts.getText().toString().equals("")) {
					try {
						ruleDatabaseAdapter.setDisabled(itemid, true).close();
					} catch (Exception e) {
						Log.e("Database2","Cursor returned empty");
					}
					rules.get(position).setStatus(getResources().getString(R.string.disabled));
					((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();

					Bundle params = new Bundle();
					params.putString("content_type", "disabled");
					analytics.logEvent("rule_state_changed", params);
				} else {
					try {
						ruleDatabaseAdapter.setDisabled(itemid, false).close();
					} catch (Exception e) {
						Log.e("Database2","Cursor returned empty");
					}
					rules.get(position).setStatus("");
					((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();

					Bundle params = new Bundle();
					params.putString("content_type", "enabled");
					analytics.logEvent("rule_state_changed", params);
				}
				ruleDatabaseAdapter.close();
				return true;
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ((item.getItemId() == android.R.id.home)) {
			finish();
			return true; 
		} else {
			return super.onOptionsItemSelected(item);
		}	
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		final ListView lv = findViewById(R.id.rules);
			rules.clear();
		RuleDatabaseAdapter ruleDatabaseAdapter = new RuleDatabaseAdapter(this);
		ruleDatabaseAdapter.open();
		Cursor c = ruleDatabaseAdapter.getAllRules();
		try {
			int iSend = c.getColumnIndex("receivedMessage");
			int iReceive = c.getColumnIndex("sendMessage");
			int iID = c.getColumnIndex("ID");
			int iNumber = c.getColumnIndex("number");
			int iDisabled = c.getColumnIndex("disabled");

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				if (c.getString(iDisabled).equals("1"))
					currentState = disabledLabel;
				else
					currentState = "";
				rules.add(new RuleItem(c.getString(iSend), c.getString(iReceive) , c.getString(iNumber), c.getString(iID), currentState));
			}
			if (adapter == null) {
				adapter = new RuleAdapter(this, R.layout.list_item, rules);
				lv.setAdapter(adapter);
			} else
				adapter.notifyDataSetChanged();
			c.close();
		} catch (Exception e) {
			Log.e("Database2", "Cursor returned empty");
		}
		ruleDatabaseAdapter.close();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("syvovex.wachatbot.updateuirules");
		registerReceiver(updateReceiver, intentFilter);
	}

	@Override
	protected void onStop() {
		try {
			unregisterReceiver(updateReceiver);
		} catch (Exception e) {}
		super.onStop();
	}

	BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			final ListView lv = findViewById(R.id.rules);
			rules.clear();
			RuleDatabaseAdapter ruleDatabaseAdapter = new RuleDatabaseAdapter(Rules.this);
			ruleDatabaseAdapter.open();
			Cursor c2;
			c2 = ruleDatabaseAdapter.getAllRules();
			try {
				int iSend = c2.getColumnIndex("receivedMessage");
				int iReceive = c2.getColumnIndex("sendMessage");
				int iNumber = c2.getColumnIndex("number");
				int iID = c2.getColumnIndex("ID");
				int iDisabled = c2.getColumnIndex("disabled");

				for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
					if (c2.getString(iDisabled).equals("1"))
						currentState = disabledLabel;
					else
						currentState = "";
					rules.add(new RuleItem(c2.getString(iSend), c2.getString(iReceive), c2.getString(iNumber), c2.getString(iID), currentState));
				}
				if (adapter == null) {
					adapter = new RuleAdapter(Rules.this, R.layout.list_item, rules);
					lv.setAdapter(adapter);
				} else
					adapter.notifyDataSetChanged();
				c2.close();
			} catch (Exception e) {
				Log.e("Database2", "Cursor returned empty");
			}
			ruleDatabaseAdapter.close();
		}
	};
}
