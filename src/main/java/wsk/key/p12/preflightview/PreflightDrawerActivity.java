/*
 * Shows the projects screen with a navigation drawer, and sends the user elsewhere when the saved
 * state calls for it. The constructor injects the services, and onCreate then builds the drawer
 * rows, the toolbar toggle and the projects fragment. If a publication is stored, onCreate
 * forwards straight to the collection screen. onResume checks sign-in: it detaches the drawer
 * adapter and opens login when signed out, and re-attaches it once signed in. onRestart clears the
 * stored publication and orientation.
 */
package wsk.key.p12.preflightview;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.DpsActivity;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.UriUtils;

public class PreflightDrawerActivity extends DpsActivity {
	// toolbar
	private Toolbar                         _toolbar;
	private TextView                        _title;
	// drawer
	private DrawerLayout                    _drawerLayout;
	private RecyclerView                    _drawerList;
	private PreflightDrawerAdapter          _drawerAdapter;
	private ActionBarDrawerToggle           _drawerToggle;
	private List<Pair<String, Uri>>         _drawerOptions;

	@Inject PreferencesService _preferencesService;
	@Inject DeviceUtils _deviceUtils;

	/**
	 * Injection runs in the constructor, before onCreate, so _preferencesService is already set
	 * when onCreate reads the stored publication.
	 */
	public PreflightDrawerActivity() { MainApplication.getApplication().getApplicationGraph().inject(this); }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layout setup
		setContentView(R.layout.activity_preflight_drawer);

		// Get drawer layout and drawer list.
		_drawerLayout = (DrawerLayout) findViewById(R.id.preflight_drawer_activity_drawer_layout);
		_drawerList = (RecyclerView) findViewById(R.id.preflight_drawer_activity_drawer);

		// Create list of drawer options
		_drawerOptions = new ArrayList<>();
		// Each option pairs a label with the Uri it opens. The adapter shows them after its
		// profile row, so this first option appears at position 1.
		_drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_about), UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_about_link))));
		_drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_help), UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_help_link))));
		_drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_terms_of_use), UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_terms_of_use_link))));

		// Set adapter
		_drawerList.setHasFixedSize(true);
		_drawerList.setLayoutManager(new LinearLayoutManager(this));
		// The adapter is kept in a field so onResume can re-attach it after detaching it for a
		// signed-out user.
		_drawerAdapter = new PreflightDrawerAdapter(_drawerOptions, this);
		_drawerList.setAdapter(_drawerAdapter);

		// Setup toolbar
		_toolbar = (Toolbar) findViewById(R.id.preflight_drawer_activity_toolbar);
		setSupportActionBar(_toolbar);
		// getSupportActionBar is non-null only because setSupportActionBar ran just before. The
		// built-in title is hidden because a separate TextView shows it.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		_title = (TextView) findViewById(R.id.preflight_drawer_activity_toolbar_title);
		_title.setText(R.string.preflight_projects_title);


		// Setup drawer
		_drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, _toolbar, R.string.preflight_drawer_open, R.string.preflight_drawer_close);
		_drawerToggle.setDrawerIndicatorEnabled(true);
		// Registering the toggle as listener lets the hamburger icon follow the drawer as it
		// slides.
		_drawerLayout.setDrawerListener(_drawerToggle);

		// Setup PreflightProjectsFragment
		FragmentManager fm = getSupportFragmentManager();
		PreflightProjectsFragment fragment = new PreflightProjectsFragment();

		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// replace, not add, so the holder never ends up with a second projects fragment stacked on
		// top of one already there.
		fragmentTransaction.replace(R.id.drawer_fragment_holder, fragment, "projects_fragment_tag");
		fragmentTransaction.commit();

		// A stored publication jumps straight to the collection screen. onRestart clears the key,
		// and so does logout in the login screen.
		if (_preferencesService.getString("PreflightPublication") != null) {
			PreflightNavigator.goToCollectionActivity(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When signed out, the adapter is detached before going to login, so the profile row,
		// which reads the current user profile, is not bound.
		if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
			_drawerList.setAdapter(null);
			PreflightNavigator.goToLoginActivity(this);
		} else if (_drawerList.getAdapter() == null) {
			_drawerList.setAdapter(_drawerAdapter);
		}
		// Rebinding refreshes the profile row with the current user's name and email.
		_drawerAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart runs when the activity comes back from being stopped. Clearing both keys means
		// a later onCreate will not forward to the collection screen again.
		_preferencesService.setString("PreflightOrientation", null);
		_preferencesService.setString("PreflightPublication", null);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Syncing after state restore makes the indicator match whether the drawer is open.
		_drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		_drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {

		// Back first closes an open drawer, and only leaves the screen when the drawer is shut.
		if (_drawerLayout.isDrawerOpen(_drawerList)) {
			_drawerLayout.closeDrawer(_drawerList);
		} else {
			super.onBackPressed();
		}
	}
}
