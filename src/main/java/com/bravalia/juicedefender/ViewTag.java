package com.bravalia.juicedefender;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.bravalia.juicedefender.beta.R;
import com.bravalia.widgets.RangeBar;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * ViewTag is an object that represent a tag that is attached to a view.
 *
 * It parses the tag, wires the view to the binder's listeners and computes its enabled and visible state.
 *
 * It is not an actual View.Object.Tag.
 */
public final class ViewTag {
    /**
     * Edition level needed for the control, taken from the length of the kind field (1 to 3).
     * Controls above App.level are disabled.
     */
    final int keyLength;

    /**
     * The kind of tag - checkbox or range bar, etc.
     */
    final int kind;

    /**
     * Any condition that must be true in order to execute any of these tags.
     */
    RangeValue[] conditions;

    /**
     * Enable conditions: every group needs at least one matching condition.
     */
    private RangeValue[][] enableGroups;

    /**
     * Visibility conditions: every group needs at least one matching condition.
     */
    private RangeValue[][] visibleGroups;

    /**
     * Optional method on the activity named by the fifth field.
     */
    Method handler;

    /**
     * False when the tag is created.
     */
    boolean ready;

    /**
     * Child views of a group tag.
     */
    View[] children;

    /**
     * Needed after construction: getVisibility reads owner.ready and decode reuses owner.builder.
     */
    private ViewBinder owner;

    /**
     * Tags could be seen as: <kind>,<conditions>,<enable-groups>,<visible-groups>,<method>
     */
    public ViewTag(ViewBinder binder, String tag, View v) {
        owner = binder;

        // ready is if we have already dealt with this entry.
        this.ready = false;

        // children is null, unless it is a group with activatable object inside
        children = null;

        String text = "";
        ArrayList<RangeValue> rangeValues;
        String[] split = null;

        // A leading '$' marks plain text; every other tag goes through decode.
        if (tag.startsWith("$")) {
            // plain tag, not encoded
            text = tag.substring(1);
        }
        else {
        	text = decode(tag);
        }

        // Fields are split on ','. The first field must be non-empty because charAt(0) is read
        // from it.
        split = Prefs.split(text, ',');

        // Find if we have key length
        int level = 1;
        // The length of the kind field sets the level, capped at 3. For example "c" gives 1, "cc"
        // gives 2, and "cccc" gives 3.
        if (split[0].length() > 2) level = 3;
        else if (split[0].length() > 1) level = 2;
        this.keyLength = level;

        this.kind = split[0].charAt(0);

        // Conditions, separated by ':'
        if (split.length >= 2) {
            rangeValues = new ArrayList<RangeValue>();
            String[] conditions = Prefs.split(split[1], ':');
            for (int c = 0; c < conditions.length; c++) {

                // Empty entries are skipped, so "a=1::b=2" yields two conditions.
                if (conditions[c].length() > 0) {
                    rangeValues.add(new RangeValue(conditions[c]));
                }
            }
            this.conditions = rangeValues.toArray(new RangeValue[rangeValues.size()]);
        } else
            this.conditions = null;

        // Checking to see if we want enable/visible groups.
        if (split.length >= 3) {
            ArrayList<RangeValue[]> groups = new ArrayList<RangeValue[]>();
            // ':' separates groups and '|' separates the alternatives inside one group. A group
            // whose entries are all empty becomes an empty array, which never matches.
            String[] conditionsStr = Prefs.split(split[2], ':');
            for (int c = 0; c < conditionsStr.length; c++) {
                rangeValues = new ArrayList<RangeValue>();
                String[] conditions = Prefs.split(conditionsStr[c], '|');
                for (int r = 0; r < conditions.length; r++) {
                    if (conditions[r].length() > 0)
                        rangeValues.add(new RangeValue(conditions[r]));
                }
                groups.add(rangeValues.toArray(new RangeValue[rangeValues.size()]));
            }
            this.enableGroups = groups.toArray(new RangeValue[groups.size()][]);
        } else
            this.enableGroups = null;

        // Same format as the enable groups.
        if (split.length >= 4) {
            ArrayList<RangeValue[]> groups = new ArrayList<RangeValue[]>();
            String[] conditionsStr = Prefs.split(split[3], ':');
            for (int c = 0; c < conditionsStr.length; c++) {
                rangeValues = new ArrayList<RangeValue>();
                String[] conditions = Prefs.split(conditionsStr[c], '|');
                for (int r = 0; r < conditions.length; r++) {
                    if (conditions[r].length() > 0)
                        rangeValues.add(new RangeValue(conditions[r]));
                }
                groups.add(rangeValues.toArray(new RangeValue[rangeValues.size()]));
            }
            this.visibleGroups = groups.toArray(new RangeValue[groups.size()][]);
        } else
            this.visibleGroups = null;

        // Handler method on the activity, taking the conditions or no arguments.
        this.handler = null;
        if (split.length >= 5) {
            try {
                // The method taking RangeValue[] is preferred and the no-argument one is the
                // fallback. If neither exists, handler stays null and only a warning is logged.
                this.handler = binder.activity.getClass().getMethod(split[4], Condition[].class);
            } catch (NoSuchMethodException e1) {
                try {
                	this.handler = binder.activity.getClass().getMethod(split[4]);
                } catch (NoSuchMethodException e2) {
                    Prefs.logWarning("JuiceDefender.Tag", "Cannot parse: " + text);
                    e2.printStackTrace();
                }    
            }
        }

        // this is where we deal with the view object itself.
        v.setVisibility(getVisibility());
        v.setEnabled(groupsEnabled());

        switch (this.kind) {
            case 'r': // checkbox with the radio listener
                v.setOnClickListener(binder.radioListener);
                final CheckBox radio = ((CheckBox) v);
                radio.setText(radio.getText().toString().toLowerCase());
                // The listener is already attached for 'r' and 'c', but the view is disabled. For
                // 'b', the listener is only attached when the level allows it.
                if (this.keyLength > App.level) {
                	radio.setBackgroundResource(R.drawable.checkbox_ultimate);
                    radio.setEnabled(false);
                }
                break;
            case 'b': // range bar
                RangeBar rangeBar = (RangeBar) v;
                if (this.keyLength > App.level) {
                	rangeBar.setRangeDrawable(binder.activity.getResources().getDrawable(R.drawable.seek_ultimate));
                    rangeBar.setEnabled(false);
                } else
                    rangeBar.setOnRangeBarChangeListener(binder.rangeListener);
                break;
            case 'c': // checkbox
                v.setOnClickListener(binder.checkListener);
                final CheckBox checkBox = ((CheckBox) v);
                checkBox.setText(checkBox.getText().toString().toLowerCase());
                if (this.keyLength > App.level) {
                	checkBox.setBackgroundResource(R.drawable.checkbox_ultimate);
                    checkBox.setEnabled(false);
                }
                break;
            case 't': // clickable help
                v.setClickable(true);
                v.setOnClickListener(binder.helpListener);
                break;
            case 'h': // clickable help, visible once the binder is ready
                v.setClickable(true);
                v.setOnClickListener(binder.selfHelpListener);
                break;
            case 'g': // group-views
            case 'a': // group-view-activatable
                ViewGroup vg = (ViewGroup) v;
                // A snapshot of the children at construction; children added later are not
                // included.
                children = new View[vg.getChildCount()];
                for (int i = 0; i < children.length; i++)
                    children[i] = vg.getChildAt(i);
                break;
        }
    }

    /**
     * True when all conditions match.
     */
    public final boolean conditionsMet() {
        // Null or empty conditions count as met.
        boolean met = true;
        if (this.conditions != null) {
            for (RangeValue r : this.conditions)
                met &= r.matches();
            return met;
        }
        else
            return met;
    }

    /**
     * dynamically dis/en-able each checkbox/radio buttons.
     */
    public final boolean groupsEnabled() {
        // Every group must pass (AND), and within a group one match is enough (OR). A null group
        // passes, while an empty group fails.
        boolean allgroups = true;
        if (enableGroups != null) {
            for (RangeValue[] group : enableGroups) {
                boolean groupResult = true;
                if (group != null) {
                    groupResult = false;
                    for (RangeValue r : group)
                        groupResult |= r.matches();
                }
                allgroups &= groupResult;
            }
            return allgroups;
        }
        else
            return allgroups;
    }

    /**
     * dynamically hide or show those rows that should not be seen, according to preferences.
     */
    public final int getVisibility() {
        boolean allgroups = true;
        // 'h' ignores visibleGroups and follows only the binder's ready flag.
        if (this.kind == 'h')
            allgroups = owner.ready;
        else if (visibleGroups != null) {
            for (RangeValue[] group : visibleGroups) {
                boolean groupResult = true;
                if (group != null) {
                    groupResult = false;
                    for (RangeValue r : group) groupResult |= r.matches();
                }
                allgroups &= groupResult;
            }
        }
        // GONE rather than INVISIBLE, so hidden rows take no layout space.
        return (allgroups ? View.VISIBLE : View.GONE);
    }

    /**
     * Decodes an encoded tag; each character is shifted by the first character, the previous
     * character, the position and the length. '#' becomes '@'.
     */
    private String decode(String encoded) {
        // The shared builder is cleared first. The returned String is a copy, so later decodes do
        // not change it.
        owner.builder.setLength(0);
        final int last = encoded.length() - 1;
        final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,:|=!{}#";
        // The first character is only the key and is not output, so the result is one character
        // shorter than the input. Every character must be in this 70-character alphabet.
        final int key = ALPHABET.indexOf(encoded.charAt(0));
        int prev = 0;
        int decoded = 0;
        for (int i = 1; i <= last; i++) {
            int n = ALPHABET.indexOf(encoded.charAt(i));
            // Example: with key 2, last 4, i 1, prev 0 and n 5, (0 + 5 + 4 + 0 + 2) % 70 = 11.
            decoded = (prev + (n + last + (i - 1)) + key) % 70;
            owner.builder.append(ALPHABET.charAt(decoded));
            prev = n;
        }
            // The alphabet has no '@', so '#' stands in for the always-match operator.
            return owner.builder.toString().replace('#','@');
    }
}
