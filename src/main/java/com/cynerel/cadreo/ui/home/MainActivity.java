/*
 * Hosts every screen in one frame under a custom action bar and a drawer menu. A drawer row goes
 * through selectItem, which either starts another activity or calls showScreen to pop the frame
 * back to Home and add the row's screen above it. Rows that need a login or a CV first start an
 * activity whose OK result, in onActivityResult, opens the screen afterwards. A back-stack
 * listener keeps the highlighted row, the title and the alert button in step with the fragment on
 * top.
 */
package com.cynerel.cadreo.ui.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.ui.adapter.MenuAdapter;
import com.cynerel.cadreo.ui.alert.AlertsFragment;
import com.cynerel.cadreo.ui.authentication.LoginActivity;
import com.cynerel.cadreo.ui.news.NewsFragment;
import com.cynerel.cadreo.ui.nomination.NominationsFragment;
import com.cynerel.cadreo.ui.opportunity.MissingCVActivity;
import com.cynerel.cadreo.ui.opportunity.OpportunitiesFragment;
import com.cynerel.cadreo.ui.recrutement.RecruitmentAgenciesFragment;
import com.cynerel.cadreo.ui.user.CVFragment;
import com.cynerel.cadreo.ui.user.FavoritesFragment;
import com.cynerel.cadreo.ui.user.UserFragment;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * The start: the custom action bar, the drawer menu and the frame every screen is added to. Home
 * stays at the bottom of the frame; a menu row clears what is above it and adds its screen.
 */
public class MainActivity extends ACustomActivity implements MenuAdapter.MenuSelectionListener {
	// Menu rows, in MenuAdapter's order
	private static final int MENU_HOME = 0;
	/**
	 * These two rows are named because onActivityResult opens them too, once a login or a CV has
	 * been supplied.
	 */
	private static final int MENU_PROFILE = 5;
	private static final int MENU_CV = 8;

	public View actionBarLogo = null;
	public TextView actionBarTitle = null;
	public ImageButton actionBarAlertButton = null;

	private DrawerLayout drawerLayout = null;
	private ListView drawerList = null;
	private MenuAdapter menuAdapter = null;
	/**
	 * The highlighted drawer row; MenuAdapter gets this activity as its listener and can read it
	 * through getSelectedIndex, so change it only through setSelectedIndex, which makes the drawer
	 * redraw.
	 */
	private int selectedIndex = MENU_HOME;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.action_bar);
		View customView = actionBar.getCustomView();
		actionBarLogo = customView.findViewById(R.id.action_bar_logo);
		actionBarTitle = (TextView) customView.findViewById(R.id.action_bar_title);
		actionBarTitle.setTypeface(Utils.getFont(this, "MavenPro-Regular.ttf"));
		actionBarAlertButton = (ImageButton) customView.findViewById(R.id.action_bar_alert);
		customView.findViewById(R.id.action_bar_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
					drawerLayout.closeDrawer(GravityCompat.START);
				} else {
					drawerLayout.openDrawer(GravityCompat.START);
				}
			}
		});

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		menuAdapter = new MenuAdapter(this, this);
		drawerList.setAdapter(menuAdapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		// Fragments added over others get no onResume when the one above is popped
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// An empty back stack means only Home is left in the frame, so its row is
				// highlighted again, whether the user pressed back or resetToHome popped
				// everything.
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					setSelectedIndex(MENU_HOME);
				}
				Fragment top = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				if (top instanceof ACustomFragment) {
					((ACustomFragment) top).setTitle();
					((ACustomFragment) top).handleAlertButton();
				}
			}
		});

		// After a recreation the fragment manager restores the frame by itself; adding Home again
		// would put a second Home in it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new HomeFragment()).commit();
		}

		// An empty stored registration id starts a token registration in the background.
		if (getRegistrationId(this).length() == 0) {
			new RegisterTokenTask().execute();
		}
	}

	@Override
	public int getSelectedIndex() {
		return selectedIndex;
	}

	private void setSelectedIndex(int index) {
		selectedIndex = index;
		menuAdapter.notifyDataSetChanged();
	}

	/** Opens the screen of a menu row, or asks for what it needs first. */
	public void selectItem(int position) {
		// The drawer closes for every row, including the ones that only start another activity.
		drawerLayout.closeDrawer(GravityCompat.START);
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		switch (position) {
			case MENU_HOME:
				resetToHome();
				break;
			case 1:
				showScreen(position, new OpportunitiesFragment());
				break;
			case 2:
				showScreen(position, new NominationsFragment());
				break;
			case 3:
				showScreen(position, new RecruitmentAgenciesFragment());
				break;
			case 4:
				showScreen(position, new NewsFragment());
				break;
			case MENU_PROFILE:
				// Without a stored user description the login screen opens instead; its OK result
				// reaches onActivityResult, which then shows the profile.
				if (settings.getString("user_description", null) == null) {
					LoginActivity.startActivityForResult(this);
				} else {
					showScreen(position, new UserFragment());
				}
				break;
			case 6:
				showScreen(position, new AlertsFragment());
				break;
			case 7:
				showScreen(position, new FavoritesFragment());
				break;
			case MENU_CV:
				// Likewise, without a stored CV id a CV is asked for first, and onActivityResult
				// opens CVFragment once that screen returns OK.
				if (settings.getString("user_cv_id", null) == null) {
					MissingCVActivity.startActivityForResultFromMenu(this);
				} else {
					showScreen(position, new CVFragment());
				}
				break;
			case 9:
				// The mail and web rows start outside activities and leave the frame and the
				// highlighted row as they were.
				Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.contact_email), null));
				startActivity(Intent.createChooser(mail, getString(R.string.app_name)));
				break;
			case 10:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.who_are_we_url))));
				break;
		}
	}

	private void showScreen(int position, Fragment fragment) {
		// Popping first keeps at most one screen above Home, so back always returns to Home. The
		// row is set after the pop because the pop's back-stack listener highlights Home; the
		// later commit leaves one entry, so the listener does not undo it.
		resetToHome();
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
		setSelectedIndex(position);
	}

	/**
	 * Leaves only Home in the frame. The back-stack listener then selects its row and restores
	 * its title; with nothing to pop, Home is already shown as such.
	 */
	public void resetToHome() {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry; Home was added without
		// addToBackStack, so it is not on the stack and stays in the frame.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/** Forgets the user and moves the device token back to no user. */
	public void disconnect() {
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		// The credentials are read before they are removed, because the unregistering task needs
		// the old ones.
		String login = settings.getString("user_login", null);
		String password = settings.getString("user_pass", null);
		settings.edit()
				.remove("user_description").remove("user_login").remove("user_pass")
				.remove("user_alerts").remove("user_cvs")
				.remove("user_cv_id").remove("user_cv_name").remove("user_cv_type")
				.apply();
		new UnregisterTokenTask(login, password).execute();
		new SaveTokenTask(null, null).execute();
		resetToHome();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled login or CV screen leaves the current screen and the highlighted row
		// untouched.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == LoginActivity.REQUEST_CODE_LOGIN) {
			showScreen(MENU_PROFILE, new UserFragment());
		} else if (requestCode == MissingCVActivity.REQUEST_FROM_MENU) {
			showScreen(MENU_CV, new CVFragment());
		}
	}

	/** Gets a device token, stores it for this app version and sends it to the server. */
	private class RegisterTokenTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				// register blocks on the network, hence it runs in doInBackground; any failure is
				// logged and yields a null token.
				return GoogleCloudMessaging.getInstance(MainActivity.this).register(Utils.GCM_ID);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String token) {
			// A null token leaves the stored values unchanged and sends nothing to the server.
			if (token != null) {
				SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
				settings.edit()
						.putString(Utils.GCM_TOKEN, token)
						.putInt(Utils.GCM_VERSION, getAppVersion(MainActivity.this))
						.apply();
				// The token is sent with whatever credentials are stored now, both null when
				// nobody is logged in.
				new SaveTokenTask(settings.getString("user_login", null), settings.getString("user_pass", null)).execute();
			}
		}
	}
}
