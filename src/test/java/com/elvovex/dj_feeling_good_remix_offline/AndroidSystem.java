package com.elvovex.dj_feeling_good_remix_offline;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part that Robolectric leaves out: it runs the services that the app starts,
 * one instance of each while it runs, and hands AudioCacheService's binder to bindService.
 */
public class AndroidSystem {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class while it runs. A stopped one is destroyed and dropped
	 * before the next start.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
	/**
	 * The startId of each class's latest start, compared with the id given to stopSelf.
	 */
	private final Map<Class<?>, Integer> lastStart = new HashMap<>();
	private int startId;
	public final AudioCacheService cacheService;

	public AndroidSystem() {
		// Robolectric keeps static fields between tests: a new test starts a new process
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Registered caches would otherwise leak from an earlier test.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		// Every data source gets a duration of 1000 ms and no preparation delay, so MediaPlayer
		// setup succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
		live.put(AudioCacheService.class, cache);
		cacheService = cache.get();
		// bindService hands out this instance's binder, so clients and the test share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/** Runs each service start recorded so far; true when there was one. */
	public boolean startPending() {
		boolean started = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			start(intent);
			started = true;
		}
		return started;
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		Class<? extends Service> cls;
		try {
			cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Robolectric records bindService among the starts; the bound service is already live
		if (cls == AudioCacheService.class && intent.getAction() == null)
			return;
		ServiceController<? extends Service> c = live.get(cls);
		// A service that stopped itself is destroyed first, so the start gets a new instance.
		if (c != null && stopped(c))
			c = destroy(c);
		if (c == null) {
			c = Robolectric.buildService(cls, intent).create();
			live.put(cls, c);
		} else {
			c.withIntent(intent);
		}
		lastStart.put(cls, ++startId);
		c.startCommand(0, startId);
	}

	private boolean stopped(ServiceController<? extends Service> c) {
		int id = shadowOf(c.get()).getStopSelfId();
		// An id of 0 counts as a plain stop. Otherwise, as with stopSelf(startId) on Android, it
		// stops only when no later start came.
		return shadowOf(c.get()).isStoppedBySelf() && (id == 0 || id >= lastStart.get(c.get().getClass()));
	}

	private static void idleWorker(Service service) {
		// An IntentService works on its own looper; idling that looper runs its queued requests.
		if (service instanceof IntentService)
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}

	private ServiceController<? extends Service> destroy(ServiceController<? extends Service> c) {
		// Queued requests finish before onDestroy.
		idleWorker(c.get());
		c.destroy();
		live.remove(c.get().getClass());
		return null;
	}

	/** Runs until no service start, worker's request or main looper task is left. */
	public void drain() {
		boolean busy = true;
		// Repeats because each stage can feed another: a main-looper task may start a service, and
		// its worker may post back to the main looper.
		while (busy) {
			shadowMainLooper().idle();
			busy = startPending();
			for (ServiceController<? extends Service> c : new ArrayList<>(live.values())) {
				idleWorker(c.get());
				if (stopped(c)) {
					destroy(c);
					busy = true;
				}
			}
			busy |= !shadowMainLooper().isIdle();
		}
	}

	/** Idles the main looper and starts services, without waiting for workers, until done. */
	public void until(BooleanSupplier done) {
		// A 20 s limit, so a hung download fails the test instead of blocking it.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out");
			shadowMainLooper().idle();
			startPending();
			try {
				// Workers keep running on their own threads; the sleep leaves them time between
				// checks.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
