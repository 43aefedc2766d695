/*
 * Runs a Robolectric test as a small device would. Every service instance lives in one map keyed
 * by class, which service(), deliver() and destroyIfStopped all share. until() is the only loop
 * that makes progress: it idles the main looper, hands over started intents, then retires finished
 * IntentServices. Call bindCacheService before building an activity, so its bind reaches that
 * instance.
 */
package com.nordeto.musicofalbumtpain;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, which only records started services: it hands each
 * started intent to the live instance of its service (creating it on first use), answers binds to
 * AudioCacheService with that service's binder, runs the main looper, and destroys an
 * IntentService once it has stopped itself and its worker is idle.
 */
final class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class. Removing an entry after destroy makes the next start
	 * create a fresh instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
	/**
	 * Counts across all services, so every start gets a distinct id: 1, 2, 3 and so on.
	 */
	private int startId;

	/** A fresh device: clears the app's statics that outlive a Robolectric test. */
	Host() {
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// With the singleton cleared, receivers registered in an earlier test get no broadcasts
		// sent in this one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		// create() runs only on first use; later calls return that same instance.
		return (T) live.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create()).get();
	}

	AudioCacheService bindCacheService() {
		AudioCacheService service = service(AudioCacheService.class);
		// A bind to this component is answered with this instance's binder, so a page and the test
		// see the same cache.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), service.onBind(null));
		return service;
	}

	/** True once every started IntentService has done its work and stopped. */
	boolean settled() {
		// Plain services stay in the map for good; only remaining IntentServices count as
		// unsettled.
		return live.values().stream().noneMatch(c -> c.get() instanceof IntentService);
	}

	/** Runs the app until the condition holds; fails after ten seconds. */
	void until(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10_000;
		while (true) {
			// Idling first runs posted work and broadcasts, which may start further services.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// The queue is drained fully, including intents started by services delivered in this
			// round.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				deliver(intent);
			}
			// This runs after delivery, so an IntentService that got a new intent this round is
			// not destroyed beneath it.
			live.values().removeIf(this::destroyIfStopped);
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			try {
				// The pause lets IntentService worker threads make progress between rounds.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private void deliver(Intent intent) {
		try {
			Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
			// Robolectric lists bind requests among started services. The app starts its plain
			// services with an action, so one without is a bind, which creates but doesn't start.
			service(serviceClass);
			// An IntentService is started even without an action; only plain services treat an
			// action-less intent as a bind.
			if (intent.getAction() == null && !IntentService.class.isAssignableFrom(serviceClass)) {
				return;
			}
			live.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private boolean destroyIfStopped(ServiceController<? extends Service> controller) {
		Service service = controller.get();
		if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
				&& shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).isIdle()) {
			controller.destroy();
			return true;
		}
		return false;
	}
}
