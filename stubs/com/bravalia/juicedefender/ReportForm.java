/*
 * Stand-in for the report-form server that App.sendReport posts device reports to, which cannot
 * be had. It keeps each submitted form in memory and sends nothing anywhere.
 */
package com.bravalia.juicedefender;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ReportForm {
	/** One submitted form: its key and its field values. */
	static final class Entry {
		final String formKey;
		final Map<String, String> values;

		Entry(String formKey, Map<String, String> values) {
			this.formKey = formKey;
			this.values = values;
		}
	}

	static final List<Entry> submitted = new ArrayList<Entry>();

	private ReportForm() {
	}

	/** Stores the form; true when it was accepted (a form needs a key). */
	static synchronized boolean submit(String formKey, Map<String, String> values) {
		if (formKey == null || formKey.length() == 0) {
			return false;
		}
		submitted.add(new Entry(formKey, values));
		return true;
	}
}
