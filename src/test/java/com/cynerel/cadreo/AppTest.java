package com.cynerel.cadreo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.cynerel.cadreo.core.model.CriteriaDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.PickerActivity;
import com.cynerel.cadreo.ui.authentication.LoginActivity;
import com.cynerel.cadreo.ui.home.MainActivity;

import java.net.BindException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import server.StandInServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Runs the app against the stand-in server, started once in this process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = new StandInServer();
			try {
				server.start(StandInServer.PORT);
			} catch (BindException alreadyRunning) {
				// the one already on the port answers
			}
		}
	}

	/** Runs the main looper until the condition holds, as background tasks finish. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		assertTrue("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), condition.call());
	}

	/** Runs background tasks one at a time, counting those not finished yet. */
	private static final AtomicInteger pending = new AtomicInteger();
	private static final ExecutorService background = Executors.newSingleThreadExecutor();

	@Before
	public void countBackgroundTasks() {
		server.dropped.clear();
		AsyncTask.setDefaultExecutor(task -> {
			pending.incrementAndGet();
			background.execute(() -> {
				try {
					task.run();
				} finally {
					pending.decrementAndGet();
				}
			});
		});
	}

	/** Runs the main looper until no background task is left and nothing more is posted. */
	protected static void settle() throws Exception {
		for (int quiet = 0, i = 0; quiet < 3 && i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			Thread.sleep(10);
		}
	}

	protected static MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0);
	}

	/** Starts the activity the given one asked for, as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in from the profile row and comes back to MainActivity. */
	protected static void logIn(MainActivity main, String mail, String password) throws Exception {
		final LoginActivity login = loginScreen(main);
		type(login, R.id.email, mail);
		type(login, R.id.password, password);
		click(login.findViewById(R.id.connect));
		waitFor(() -> login.isFinishing());
		returnResult(login, main);
	}

	protected static LoginActivity loginScreen(MainActivity main) {
		main.selectItem(5);
		return next(main, LoginActivity.class);
	}

	/** Hands an activity's result back to the one that asked for it. */
	protected static void returnResult(Activity from, Activity to) throws Exception {
		shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		settle();
	}

	protected static JsonObject call(String method, String json) {
		return server.call(method, JsonParser.parseString(json).getAsJsonObject());
	}

	/** A user on the server with the given password, as the app encodes it. */
	protected static String newUser(String password) {
		String mail = "user" + System.nanoTime() + "@example.org";
		call("createUser", "{mail:'" + mail + "', pass:'" + RequestHandler.encodePassword(password) + "', n:'Durand', fn:'Marie', g:'2'}");
		return mail;
	}

	/** Taps a view; the looper then runs, as ButterKnife takes one tap per frame. */
	protected static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void type(Fragment fragment, int id, String text) {
		((EditText) fragment.getView().findViewById(id)).setText(text);
	}

	/** A view of the screen on top, rather than of one under it. */
	protected static View view(MainActivity activity, int id) {
		return top(activity).getView().findViewById(id);
	}

	protected static Fragment top(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Scrolls a list to its end, as a finger would, so its scroll listener asks for more. */
	protected static void scrollToEnd(ListView list) throws Exception {
		java.lang.reflect.Field field = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
		field.setAccessible(true);
		int count = list.getAdapter().getCount();
		((android.widget.AbsListView.OnScrollListener) field.get(list)).onScroll(list, Math.max(0, count - 5), 5, count);
		settle();
	}

	/** Pulls a list down, as a finger would, so it starts again from its first page. */
	protected static void refresh(View listRefresh) throws Exception {
		java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
		field.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) field.get(listRefresh)).onRefresh();
		settle();
	}

	/** Picks criteria in PickerActivity, opened by tapping a filter, and hands the result back. */
	protected static void pick(MainActivity main, View filter, String... names) throws Exception {
		click(filter);
		PickerActivity picker = next(main, PickerActivity.class);
		settle();
		ListView list = (ListView) picker.findViewById(R.id.list);
		for (String name : names) {
			for (String level : name.split(" > ")) {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					if (((CriteriaDescription) list.getAdapter().getItem(i)).name.equals(level)) {
						list.performItemClick(row(list, i), i, i);
						break;
					}
				}
			}
			if (picker.findViewById(R.id.back).getVisibility() == View.VISIBLE) {
				click(picker.findViewById(R.id.back));
			}
		}
		click(picker.findViewById(R.id.button));
		returnResult(picker, main);
	}

	/**
	 * Filters as a device does: the search on the filter's own thread, then its result handed to
	 * the main thread. Returns the row count that the list reads in between.
	 */
	protected static int countWhileFiltering(Filterable filterable, Adapter shown, String text) throws Exception {
		Filter filter = filterable.getFilter();
		Object results = ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, text));
		int between = shown.getCount();
		ReflectionHelpers.callInstanceMethod(filter, "publishResults", ClassParameter.from(CharSequence.class, text),
				ClassParameter.from(Class.forName("android.widget.Filter$FilterResults"), results));
		return between;
	}

	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
