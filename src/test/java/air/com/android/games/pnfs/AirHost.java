package air.com.android.games.pnfs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.android.vending.billing.MarketBillingService;
import com.meltavex.wan.android.billing.Consts;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays AIR's part for the example and the tests: loads an extension as AIR loads an
 * initializer, hands its context the app's activity, calls its functions by name, and runs
 * the app's main looper and the services that the app starts until a status event arrives.
 */
public class AirHost {

	public final Activity activity;
	public final FREContext context;
	private final Map<String, FREFunction> functions;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int lastStartId;
	private int nextEvent;

	public AirHost(FREExtension extension) {
		// setup takes the activity through create, start and resume, as a running app would have
		// it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		extension.initialize();
		context = extension.createContext("");
		context.setActivity(activity);
		functions = context.getFunctions();
	}

	/** Calls a function with Strings, Integers, Booleans or FREObjects; gives its result's value. */
	public Object call(String name, Object... args) throws Exception {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			objects[i] = toObject(args[i]);
		}
		// An unknown function name throws NullPointerException.
		FREObject result = functions.get(name).call(context, objects);
		return result == null ? null : result.getValue();
	}

	private static FREObject toObject(Object arg) throws Exception {
		if (arg instanceof String) {
			return FREObject.newObject((String) arg);
		} else if (arg instanceof Integer) {
			return FREObject.newObject((Integer) arg);
		} else if (arg instanceof Boolean) {
			return FREObject.newObject((Boolean) arg);
		}
		// Any other argument must already be an FREObject, or the cast throws.
		return (FREObject) arg;
	}

	/** [[key, value], ...] from key, value, key, value ... */
	public static FREArray pairs(String... keysAndValues) throws Exception {
		// An odd count leaves the last key out.
		FREObject[] items = new FREObject[keysAndValues.length / 2];
		for (int i = 0; i < items.length; i++) {
			items[i] = FREArray.newArray(FREObject.newObject(keysAndValues[2 * i]),
					FREObject.newObject(keysAndValues[2 * i + 1]));
		}
		return FREArray.newArray(items);
	}

	/** The level of the next status event with this code, waiting up to 20 s for it. */
	public String awaitEvent(String code) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			runApp();
			List<String[]> events = context.getStatusEvents();
			// nextEvent lasts across calls, so each event is returned at most once. Events with
			// other codes passed on the way are not looked at again.
			for (; nextEvent < events.size(); nextEvent++) {
				if (events.get(nextEvent)[0].equals(code)) {
					// Post-increment, so the next search starts after this event.
					return events.get(nextEvent++)[1];
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no status event " + code);
	}

	/** Idles the main looper and runs the starts of services, as Android would. */
	@SuppressWarnings("unchecked")
	public void runApp() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				// A binding intent has no component; only explicit starts are run here.
				continue; // a binding, which Robolectric records among the starts
			}
			String name = intent.getComponent().getClassName();
			if (!services.containsKey(name)) {
				// One controller per service class, created on its first start, as Android keeps
				// one running instance.
				services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
			}
			// Start ids rise across all services, starting at 1, like the system's.
			services.get(name).withIntent(intent).startCommand(0, ++lastStartId);
			// Runs the work that the start posted before the next start is taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Gives the device this IMEI and this wifi MAC address. */
	public void setDevice(String imei, String mac) {
		Context app = activity.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Set back on the manager so later getConnectionInfo calls return this MAC.
		shadowOf(info).setMacAddress(mac);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Registers the store stand-in for the store's bind intent. */
	public MarketBillingService registerStore() {
		MarketBillingService store = Robolectric.setupService(MarketBillingService.class);
		// A bindService with exactly this intent then connects to the store's binder.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
				new ComponentName(Consts.MARKET_PACKAGE, MarketBillingService.class.getName()),
				store.onBind(null));
		return store;
	}
}
