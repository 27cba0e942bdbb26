/*
 * Shows the settings screen: onCreate injects dependencies, sets the title, turns on the action
 * bar's up arrow and adds a SettingsFragment only on a fresh start, and onOptionsItemSelected
 * closes the activity when that arrow is tapped.
 */
package wsk.key.p12.library.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.utils.DpsActivity;

/**
 * The settings screen. It only hosts the SettingsFragment, which builds and handles the
 * preferences itself.
 */
public class SettingsActivity extends DpsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        setTitle(R.string.drawer_settings);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow just finishes this activity, going back to whatever screen started it
            // rather than building a parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
