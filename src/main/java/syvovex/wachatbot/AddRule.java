package syvovex.wachatbot;

import android.os.Bundle;

/**
 * Rules' add button: the rule form of EditRule, opened empty. With no "itemid" EditRule reads no
 * stored rule and saving inserts a new one.
 */
public class AddRule extends EditRule {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("oldMessage", "").putExtra("oldAnswer", "");
        super.onCreate(savedInstanceState);
    }
}
