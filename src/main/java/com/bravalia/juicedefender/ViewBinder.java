package com.bravalia.juicedefender;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravalia.widgets.RangeBar;
import com.bravalia.widgets.OnRangeChangeListener;

import java.lang.reflect.Field;

/**
 * Walks a view tree whose tags are rule strings and replaces each tag with a ViewTag. It then
 * keeps enabled state, visibility and values in line with stored settings.
 */
public final class ViewBinder {

	OnRangeChangeListener rangeListener;
	OnClickListener checkListener;
	OnClickListener radioListener;
	OnClickListener helpListener;
	OnClickListener selfHelpListener;
	
	StringBuilder builder;
	final Activity activity;
	boolean ready;
	
	private View rootView;
	
	public ViewBinder(Activity activity, View rootView) {
		builder = new StringBuilder();
		rangeListener = null;
		checkListener = null;
		radioListener = null;
		helpListener = null;
		selfHelpListener = null;
		this.activity = activity;
		this.rootView = rootView;
		Class activityClass = activity.getClass();
		// Listeners are optional public fields of the activity, looked up by name
		try {
			try {
				Field checkListenerField = activityClass.getField("checkListener");
				checkListener = (OnClickListener)checkListenerField.get(activity);
			} catch (NoSuchFieldException ignored) {
			}
			try {
				Field radioListenerField = activityClass.getField("radioListener");
				radioListener = (OnClickListener)radioListenerField.get(activity);
			} catch (NoSuchFieldException ignored) {
			}
			try {
				Field rangeListenerField = activityClass.getField("rangeListener");
				rangeListener = (OnRangeChangeListener)rangeListenerField.get(activity);
			} catch (NoSuchFieldException ignored) {
			}
			try {
				Field helpListenerField = activityClass.getField("helpListener");
				helpListener = (OnClickListener)helpListenerField.get(activity);
			} catch (NoSuchFieldException ignored) {
			}
			try {
				Field selfHelpListenerField = activityClass.getField("selfHelpListener");
				selfHelpListener = (OnClickListener)selfHelpListenerField.get(activity);
			} catch (NoSuchFieldException ignored) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ready = JuiceDatabase.getBool(-338238530);
		bind(rootView);
	}
	
	private final void bind(View view) {
		ViewTag rule = null;
		// At bind time a tag must be a String. Afterwards it is a ViewTag, so a view must not be
		// bound twice. Untagged views are not descended into.
		Object tag = view.getTag();
		if (tag != null) {
			rule = new ViewTag(this, (String)tag, view);
			view.setTag(rule);
		}
		// Children of a hidden view stay unbound until update finds the view visible.
		if (rule != null && rule.children != null && rule.getVisibility() == View.VISIBLE) {
			rule.ready = true;
			View[] children = rule.children;
			int count = children.length;
			for (int i = 0; i < count; i++)
				bind(children[i]);
				
		}
	}
	
	public final void refresh() {
		ready = JuiceDatabase.getBool(-338238530);
		update(rootView, true, 0);
	}

	/**
	 * The key length is the larger of this view's and its ancestors'. For example, a parent at 2
	 * makes a child at 1 need level 2.
	 */
	public final void update(View view, boolean parentEnabled, int ancestorKeyLen) {
		ViewTag viewRule = (ViewTag)view.getTag();
		if (viewRule != null) {
			int keyLength = viewRule.keyLength;
			if (ancestorKeyLen > keyLength)
				keyLength = ancestorKeyLen;
			boolean enabled = false;
			if (App.level >= keyLength && viewRule.groupsEnabled())
				enabled = true;
			// A view is enabled only if its parent passed parentEnabled as true.
			enabled = parentEnabled & enabled;
			// Setters are called only on a real change.
			if (view.isEnabled() != enabled)
				view.setEnabled(enabled);
			int viewVisibility = viewRule.getVisibility();
			if (viewVisibility != view.getVisibility())
				view.setVisibility(viewVisibility);
			// Kinds are character codes: 'g' and 'a' hold children, 'v' shows text, 'r' and 'c'
			// are checkboxes, 'b' is a range bar.
			switch (viewRule.kind) {
			default:
				break;
			case 'g':
			case 'a':
				if (viewVisibility == View.VISIBLE) {
					// Children are bound the first time the group is visible. Their tags are then
					// ViewTags before update reads them.
					if (!viewRule.ready) {
						viewRule.ready = true;
						View[] children = viewRule.children;
						int count = children.length;
						for (int i = 0; i < count; i++)
							bind(children[i]);

					}
					View[] children = viewRule.children;
					int count = children.length;
					for (int i = 0; i < count; i++)
						update(children[i], enabled, keyLength);

				}
				break;
			case 'v':
				if (viewRule.handler != null)
					try {
						// The handler gets the conditions array as its one argument and must
						// return a String. On failure the text is left as it is.
						String text = (String)viewRule.handler.invoke(activity, new Object[] {viewRule.conditions});
						TextView textView = (TextView)view;
						if (!text.equals(textView.getText()))
							textView.setText(text);
					} catch (Exception e) {
						e.printStackTrace();
					}
				break;
			case 'r':
				CheckBox checkBox = (CheckBox)view;
				boolean conditionsMet = viewRule.conditionsMet();
				if (checkBox.isChecked() != conditionsMet)
					checkBox.setChecked(conditionsMet);
				break;
			case 'c':
				checkBox = (CheckBox)view;
				conditionsMet = viewRule.conditionsMet();
				if (checkBox.isChecked() != conditionsMet)
					checkBox.setChecked(conditionsMet);
				break;
			case 'b':
				// Each condition's value goes to the range bar slot with the same index.
				Condition[] conditions = viewRule.conditions;
				int count = conditions.length;
				for (int i = 0; i < count; i++) {
					Condition condition = conditions[i];
					RangeBar rangeBar = (RangeBar)view;
					rangeBar.setValue(i, condition.getValue());
				}

				break;
			}
		}
	}

}
