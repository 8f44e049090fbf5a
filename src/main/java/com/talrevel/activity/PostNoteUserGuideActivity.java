package com.talrevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.talrevel.deedau.R;

/**
 * The one-time tip over the post screen; a tap closes it.
 */
public class PostNoteUserGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_note_user_guide);
		findViewById(R.id.post_guide_root_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
