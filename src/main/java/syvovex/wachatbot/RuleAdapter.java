/*
 * Binds a list of RuleItem objects to rows of the list_item layout. Four text views show a rule's
 * title, message, recipients and status, and a fifth shows its id. Rows are recycled: a new view
 * is inflated only when the list passes none to reuse.
 */
package syvovex.wachatbot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class RuleAdapter extends ArrayAdapter<RuleItem> {

    /**
     * getView reads rows through this reference instead of getItem, so it must be the same list
     * whose size the adapter reports.
     */
    private ArrayList<RuleItem> rules;

    public RuleAdapter(Context context, int resource, ArrayList<RuleItem> rules) {
        super(context, resource, rules);
        this.rules = rules;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.list_item, null);
        }

        // Every field is set on each call because a recycled row still shows the previous rule's
        // text. A null item leaves that old text in place.
        RuleItem ruleItem = rules.get(position);

        if (ruleItem != null) {

            TextView top = convertView.findViewById(R.id.item1);
            TextView subTop = convertView.findViewById(R.id.item2);
            TextView subBottom = convertView.findViewById(R.id.item3);
            TextView bottom = convertView.findViewById(R.id.item4);
            TextView hiddenTxt = convertView.findViewById(R.id.itemId);

            if (top != null) {
                top.setText(ruleItem.getTitle());
            }

            if (subTop != null) {
                subTop.setText(ruleItem.getMessage());
            }

            if (subBottom != null) {
                subBottom.setText(ruleItem.getRecipients());
            }

            if (bottom != null) {
                bottom.setText(ruleItem.getStatus());
            }

            if (hiddenTxt != null) {
                hiddenTxt.setText(ruleItem.getRuleId());
            }
        }

        return convertView;
    }
}
