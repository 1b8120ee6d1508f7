/*
 * Sets up the game as its scripts see it before every test: the SDK singletons are reset, the
 * billing bind is routed to PlayBillingService, the platform server is started and
 * mssjNativeActivity is built up to resumed. The resets run first, so each test starts from an
 * uninitialised SDK. Await is the shared wait: it drives the main looper so posted work finishes,
 * with InitSdk built on it. stopGame shuts the server down after every test.
 */
package com.obbenex.warcraft;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.solnonia.myplaysdk.app.Sdk;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.service.MyplayService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.PlatformServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game as its scripts see it: mssjNativeActivity running (so UnityPlayer.currentActivity is set),
 * the myPlay platform stand-in on config.properties' platformIp, the Play billing stand-in bound for
 * the billing intent, and the SDK's singletons fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameFixture {
	protected PlatformServer platform;
	protected mssjNativeActivity game;

	@Before
	public void startGame() throws Exception {
		// Nulled by reflection because the singletons keep their state in private static fields
		// that would otherwise carry over from the previous test.
		Reset(Sdk.class, "sdk");
		Reset(MyplayService.class, "instance");
		AndroidClass.m_sdk = null;
		AndroidClass.m_sdkInitSucceed = false;
		AndroidClass.m_List.clear();
		LoginInfo.setBundling(false);
		LoginInfo.setLoginToken(null);
		PlayBillingService.reset();
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Registered before the activity is built, so any billing bind made during its creation
		// finds this service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", PlayBillingService.class.getName()), new PlayBillingService().onBind(billing));
		platform = new PlatformServer();
		platform.start();
		// Built last, after the server is up and the singletons are reset, so the activity's
		// startup sees the fresh state.
		game = Robolectric.buildActivity(mssjNativeActivity.class).setup().get();
	}

	@After
	public void stopGame() {
		platform.stop();
	}

	static void Reset(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// set with a null owner works only for static fields; naming an instance field would
		// throw.
		field.set(null, null);
	}

	/** AndroidClass.Init() as the game calls it, then waits for the SDK's init answer. */
	protected void InitSdk() throws Exception {
		AndroidClass.Init();
		// Fails with "SDK init" when ten seconds pass without success.
		assertTrue("SDK init", Await(new Callable<Boolean>() {
			public Boolean call() {
				return AndroidClass.m_sdkInitSucceed;
			}
		}));
	}

	/** Runs the main looper, as Android would, until the condition holds (true) or 10 s pass (false). */
	public static boolean Await(Callable<Boolean> condition) throws Exception {
		// A wall-clock deadline of 10000 ms, polled about every 20 ms, gives roughly 500 rounds.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Idling runs the callbacks other threads posted to the main thread, which the
			// condition usually depends on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			// Sleeping gives background threads time to post their results; a condition already
			// true on the first round returns without sleeping.
			Thread.sleep(20);
		}
		return false;
	}
}
