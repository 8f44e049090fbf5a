/*
 * Shows the installed version name, sets up the action bar so its home icon acts as a back arrow,
 * and wires two rows: the update row asks UpdateManager to check for a new version, and the
 * feedback row opens MyInfoSettingActivity. Both click handlers read state that onCreate sets, so
 * onCreate must finish before any click can act.
 */
package com.talrevel.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevel.Managers.UpdateManager;
import com.talrevel.deedau.R;

public class SettingActivity extends Activity {

    private UpdateManager mUpdateManager;
    RelativeLayout update, feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        TextView versionView = (TextView) findViewById(R.id.versionText);
        try {
            String pkName = this.getPackageName();

            // The version name comes from the package manager with flags 0. If the own package is
            // not found, the exception is only printed and the version text keeps its layout
            // default.
            String versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;

            versionView.setText(" v" + versionName);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle("返回");
        actionBar.setHomeButtonEnabled(true);
        // With home shown as up, a tap on it arrives in onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        initViews();
        // This is created after initViews. The update listener reads this field only at click
        // time, and by then it is set.
        mUpdateManager = new UpdateManager(SettingActivity.this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This stays true when the home item is handled here. Other items take the superclass
        // result.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void initViews() {

        update = (RelativeLayout) findViewById(R.id.settingUpdate);
        feedback = (RelativeLayout) findViewById(R.id.settingFeedback);

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUpdateManager.checkUpdateInfo();

            }
        });

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this,MyInfoSettingActivity.class);
                intent.putExtra("from","feedback");
                startActivity(intent);
            }
        });

    }


}
