package com.mivorio.dev516441.app480089;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import radioserver.RadioServer;

// Runs the app's screens in Robolectric with its services behind them: the stations' bindService calls
// get one instance per service class, and every started service intent is delivered to that instance.
final class Screen {
	static final String PREFIX = "com.mivorio.dev516441.app480089.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each service class gets one controller, created on first use and shared by binds and started
	 * intents.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * A started intent that filterEquals one of these (action, data, type, class and categories,
	 * but not extras) is not delivered as a command.
	 */
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;

	Screen() {
		// Every data source reports a 60000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		bind(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class));
		bind(new Intent(app, AudioCacheService.class));
	}

	// the radio server stand-in on port 8000, where the station data points; null if one runs already
	static RadioServer startServer() {
		try {
			return RadioServer.start(8000);
		} catch (IOException e) {
			return null;
		}
	}

	private void bind(Intent intent) {
		bindIntents.add(intent);
		// onBind runs once here. The binder it returns is what later bindService calls with this
		// intent receive.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service(intent.getComponent().getClassName()).get().onBind(intent));
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> service(String className) {
		try {
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(className);
			// computeIfAbsent keeps a single instance per class, so state set through a bind is
			// seen by started commands.
			return services.computeIfAbsent(c, k -> Robolectric.buildService(c).create());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	// delivers started intents and runs the main looper until done is true or the time is up
	boolean run(long millis, BooleanSupplier done) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// All queued started intents are drained before the looper advances.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
				if (bindIntents.stream().noneMatch(intent::filterEquals))
					service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
			}
			// The looper advances in 20 ms slices, with a 20 ms real sleep between them so
			// background threads can progress. The deadline is wall-clock time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean() || System.currentTimeMillis() > end)
				return done.getAsBoolean();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as not done.
				return false;
			}
		}
	}

	// the rows' texts, one line per row
	static List<String> rows(View list) {
		// The exact 1080×5000 measure and layout make the list create its child views. Only
		// children laid out within 5000 px become rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 5000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++)
			rows.add(text(((ViewGroup) list).getChildAt(i)).trim());
		return rows;
	}

	static String text(View view) {
		// Hidden views add nothing. Each TextView adds its text plus a space, so "▶ " and a title
		// join as "▶ Title ".
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText() + " ";
		String s = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				s += text(((ViewGroup) view).getChildAt(i));
		return s;
	}
}
