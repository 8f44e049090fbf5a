/*
 * Rebuilds the suggestion list on every edit from the text before the first @, pairing it with
 * each fixed domain, and leaves it to the view's filtering to narrow the list to what was typed.
 */
package com.talrevel.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * An account field that suggests the common mail domains after what has been typed.
 */
public class EmailAutoCompleteTextView extends AutoCompleteTextView {

	private static final String[] DOMAINS = {"@qq.com", "@163.com", "@126.com", "@gmail.com", "@sina.com",
			"@hotmail.com", "@sohu.com", "@yahoo.com"};

	public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Suggestions appear from the first typed character.
		setThreshold(1);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				int at = text.indexOf('@');
				// For abc@gm the name is abc, and the adapter's prefix filter keeps only the
				// entries that start with abc@gm.
				String name = at < 0 ? text : text.substring(0, at);
				List<String> suggestions = new ArrayList<String>();
				// An empty name, from empty text or text starting with @, gives an empty list.
				if (!name.isEmpty()) {
					for (String domain : DOMAINS) suggestions.add(name + domain);
				}
				setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, suggestions));
			}
		});
	}
}
