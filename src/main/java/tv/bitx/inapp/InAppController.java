/*
 * A singleton wires the in-app billing helper to the app. Setting a query listener starts helper
 * setup and then an inventory query, whose result sets the premium flag and can turn on the pro
 * version. An upgrade click picks a price tier, logs analytics and launches the purchase flow,
 * whose result reaches a weakly held listener. Analytics hits for impressions, clicks and
 * purchases go through the application's tracker and swallow their own exceptions. The instance,
 * its application context and the helper are created together by getInstance, and the price tier
 * is recomputed from the device id on each use rather than stored.
 */
package tv.bitx.inapp;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.fenveto.EventReporter;

import java.lang.ref.WeakReference;

import org.videolan.vlc.VLCApplication;

import tv.bitx.util.Utils;

public class InAppController {
	public static final String TAG = "InAppController";

	/**
	 * Static so the static computePriceTier can read it; the constructor sets it before calling
	 * that method.
	 */
	private static Context appContext = null;
	/**
	 * The constructor assigns this itself, so getInstance only needs to call new and then return
	 * the field.
	 */
	private static InAppController instance;

	private QueryInventoryListener queryListener;
	/**
	 * Held weakly so the singleton does not keep a closed activity that acts as listener alive;
	 * once cleared, purchase results are dropped.
	 */
	private WeakReference<PurchaseQueryListener> purchaseListenerRef;

	/**
	 * Recomputed by each successful inventory query and set to true by a recognised successful
	 * purchase.
	 */
	private boolean premium = false;
	private String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	public IabHelper mHelper;

	/**
	 * Every path through setQueryInventoryListener and the inventory result ends in onQueryFinish,
	 * including the setup and query failures, so callers can continue either way.
	 */
	public interface QueryInventoryListener {
		void onQueryFinish();
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		// On failure or a missing helper it only notifies the listener. On success it looks up
		// five SKUs, sends one analytics event for each owned one, and marks the user premium if
		// any of them is owned.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (mHelper == null || result.isFailure()) {
				if (queryListener != null) {
					queryListener.onQueryFinish();
				}
				return;
			}

			// BEGIN IN-APP ANALYTICS
			Purchase i1 = inventory.getPurchase("sku_bitx_one_dolar");
			Purchase i2 = inventory.getPurchase("sku_bitx_two_dolar");
			Purchase i3 = inventory.getPurchase("bitx_one_time_three");
			Purchase i4 = inventory.getPurchase("bitx_one_time_five");
			Purchase i5 = inventory.getPurchase("bitx_one_time_seven");

			if (i1 != null) {
				Tracker tracker = VLCApplication
						.getInstance().getTracker(VLCApplication.TrackerName.APP_TRACKER);
				tracker.setScreenName("InAppController");
				tracker.send(new HitBuilders.EventBuilder("premium_query",
						"one_dolar_subscription").build());
			}

			if (i2 != null) {
				Tracker tracker = VLCApplication
						.getInstance().getTracker(VLCApplication.TrackerName.APP_TRACKER);
				tracker.setScreenName("InAppController");
				tracker.send(new HitBuilders.EventBuilder("premium_query",
						"two_dolar_subscription").build());
			}

			if (i3 != null) {
				Tracker tracker = VLCApplication
						.getInstance().getTracker(VLCApplication.TrackerName.APP_TRACKER);
				tracker.setScreenName("InAppController");
				tracker.send(new HitBuilders.EventBuilder("premium_query",
						"one_time_three").build());
			}

			if (i4 != null) {
				Tracker tracker = VLCApplication
						.getInstance().getTracker(VLCApplication.TrackerName.APP_TRACKER);
				tracker.setScreenName("InAppController");
				tracker.send(new HitBuilders.EventBuilder("premium_query",
						"one_time_five").build());
			}

			if (i5 != null) {
				Tracker tracker = VLCApplication
						.getInstance().getTracker(VLCApplication.TrackerName.APP_TRACKER);
				tracker.setScreenName("InAppController");
				tracker.send(new HitBuilders.EventBuilder("premium_query",
						"one_time_seven").build());
			}

			// END IN-APP ANALYTICS

			premium = (i1 != null || i2 != null || i3 != null || i4 != null || i5 != null);

			new StringBuilder("User is ").append((premium ? "PREMIUM" : "NOT PREMIUM"));

			// The pro version is only switched on here; a non-premium result does not switch it
			// off.
			if (premium) {
				VLCApplication.getInstance().enableProVersion();
			}

			// Notified after premium and the pro version are updated, so the listener sees the new
			// state.
			if (queryListener != null) {
				queryListener.onQueryFinish();
			}
		}
	};

	/**
	 * Reports to the listener saved by the most recent onUpgradeAppButtonClicked. Failures go to
	 * onPurchaseFail. On success only the three one-time SKUs are handled, and each runs, in
	 * order: an ecommerce purchase, an event, the premium flag, the pro version,
	 * onPurchaseSuccess, and an EventReporter event with code 900.
	 */
	private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,
				final Purchase purchase) {
			new StringBuilder("Purchase finished: ").append(result).append(", purchase: ").append(purchase);
			// The listener is checked before the result, so a listener that is gone receives no
			// failure callback either.
			final PurchaseQueryListener listener = purchaseListenerRef.get();
			if (listener == null)
				return;

			if (mHelper == null || result.isFailure()) {
				listener.onPurchaseFail(result);
				return;
			}

			// The catch is silent, so an exception thrown by the tracker ends the handler before
			// the listener is told.
			try {
				// get tracker
				Tracker tracker = VLCApplication
						.getInstance().getTracker(VLCApplication.TrackerName.APP_TRACKER);
				tracker.setScreenName("InAppController");

				if (purchase.getSku().equals("bitx_one_time_three")) {
					ecommercePurchase("bitx_one_time_three");
					tracker.send(new HitBuilders.EventBuilder(
							"purchase_success", "one_time_three").build());
					premium = true;
					VLCApplication.getInstance().enableProVersion();
					listener.onPurchaseSuccess();
					new EventReporter().sendEvent(900, "bitx_one_time_three",
							null, null, appContext);
				}

				if (purchase.getSku().equals("bitx_one_time_five")) {
					ecommercePurchase("bitx_one_time_five");
					tracker.send(new HitBuilders.EventBuilder(
							"purchase_success", "one_time_five").build());
					premium = true;
					VLCApplication.getInstance().enableProVersion();
					listener.onPurchaseSuccess();
					new EventReporter().sendEvent(900, "bitx_one_time_five",
							null, null, appContext);
				}

				if (purchase.getSku().equals("bitx_one_time_seven")) {
					ecommercePurchase("bitx_one_time_seven");
					tracker.send(new HitBuilders.EventBuilder(
							"purchase_success", "one_time_seven").build());
					premium = true;
					VLCApplication.getInstance().enableProVersion();
					listener.onPurchaseSuccess();
					new EventReporter().sendEvent(900, "bitx_one_time_seven",
							null, null, appContext);
				}

			} catch (Exception e) {
			}

		}
	};

	/**
	 * The instance and context are set first because computePriceTier reads appContext. The
	 * constructor then builds the helper and sends one app_start event for the computed tier.
	 */
	private InAppController(Context context) {
		instance = this;
		appContext = context;

		mHelper = new IabHelper(context, publicKey);

		// BEGIN GA ANALYTICS
		int in_app_type = computePriceTier();

		if (in_app_type == 3) {
			Tracker tracker = VLCApplication.getInstance()
					.getTracker(VLCApplication.TrackerName.APP_TRACKER);
			tracker.setScreenName("InAppController");
			tracker.send(new HitBuilders.EventBuilder("app_start",
					"three_dollar_one_time").build());
		} else if (in_app_type == 5) {
			Tracker tracker = VLCApplication.getInstance()
					.getTracker(VLCApplication.TrackerName.APP_TRACKER);
			tracker.setScreenName("InAppController");
			tracker.send(new HitBuilders.EventBuilder("app_start",
					"five_dollar_one_time").build());
		} else if (in_app_type == 7) {
			Tracker tracker = VLCApplication.getInstance()
					.getTracker(VLCApplication.TrackerName.APP_TRACKER);
			tracker.setScreenName("InAppController");
			tracker.send(new HitBuilders.EventBuilder("app_start",
					"seven_dollar_one_time").build());
		}
		// END GA ANALYTICS
	}

	/**
	 * A new controller is built when none exists or when the current one has no helper. The
	 * constructor replaces instance, so the fresh object is the one returned. The application
	 * context is used, never an activity's.
	 */
	public static InAppController getInstance() {
		if (instance == null) {
			Context ctx = VLCApplication.getInstance().getApplicationContext();

			new InAppController(ctx);
		} else {
			if (instance.mHelper == null) {
				new InAppController(VLCApplication.getInstance()
						.getApplicationContext());
			}
		}

		return instance;
	}

	/**
	 * Replaces any earlier listener. If the helper is missing or setup is already done, it reports
	 * finish at once without a new query. Otherwise it starts setup and chains an async inventory
	 * query onto it.
	 */
	public void setQueryInventoryListener(QueryInventoryListener listener) {
		queryListener = listener;

		if (queryListener == null)
			return;

		if (mHelper == null || mHelper.setupDone) {
			queryListener.onQueryFinish();
		} else {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					// The field is read again because the listener can be replaced or cleared
					// while setup runs; the latest listener is the one notified.
					if (queryListener == null)
						return;
					if (!result.isSuccess()) {
						queryListener.onQueryFinish();
						return;
					}
					if (mHelper == null) {
						queryListener.onQueryFinish();
						return;
					}
					// IAB is fully set up. Now, let's get an inventory of
					// stuff we own.
					mHelper.queryInventoryAsync(queryFinishedListener);
				}
			});
		}
	}

	/**
	 * Submit Ecommerce Impression on Demand Use onClick on activity to know how
	 * many times user saw the same upgrade button
	 */
	public void submitImpression(Activity current_act) {
		// The label is the activity's local class name, or "error" if that call throws, or empty
		// when there is no activity. One impression is recorded for the tier's SKU.
		try {
			int in_app_type = computePriceTier();

			String current_activity = "";

			if (current_act != null) {
				try {
					current_activity += current_act.getLocalClassName();
				} catch (Exception e) {
					current_activity += "error";
				}
			}

			if (in_app_type == 3) {
				ecommerceImpression("bitx_one_time_three", current_activity);
			} else if (in_app_type == 5) {
				ecommerceImpression("bitx_one_time_five", current_activity);
			} else if (in_app_type == 7) {
				ecommerceImpression("bitx_one_time_seven", current_activity);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * submit Impression for Upgrade Button / Popup alert
	 *
	 * @param upgrade_SKU
	 *            upgrade Button Type
	 * @param current_act
	 *            act name 'MainActivity' for example
	 */
	public void ecommerceImpression(String upgrade_SKU, String current_act) {
		try {
			Product p = new Product().setId(upgrade_SKU)
					.setName("BitX upgrade").setCategory("InApp")
					.setBrand("BitX");

			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					.addImpression(p, current_act);

			Tracker tracker = VLCApplication.getInstance()
					.getTracker(VLCApplication.TrackerName.APP_TRACKER);
			// A null label throws here and is swallowed, so no hit is sent.
			tracker.setScreenName(current_act.toLowerCase());
			tracker.send(builder.build());

		} catch (Exception e) {
		}
	}

	/**
	 * submit clicks for Upgrade Button / Popup alert
	 *
	 * @param upgrade_SKU
	 *            upgrade Button Type
	 * @param current_act
	 *            act name 'MainActivity' for example
	 */
	public void ecommerceClick(String upgrade_SKU, String current_act) {
		try {
			Product p = new Product().setId(upgrade_SKU)
					.setName("BitX upgrade").setCategory("InApp")
					.setBrand("BitX");

			// The screen label is passed as the product action list of the click.
			ProductAction productAction = new ProductAction(
					ProductAction.ACTION_CLICK).setProductActionList(current_act);

			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					.addProduct(p).setProductAction(productAction);

			Tracker tracker = VLCApplication.getInstance()
					.getTracker(VLCApplication.TrackerName.APP_TRACKER);
			tracker.setScreenName(current_act.toLowerCase());

			tracker.send(builder.build());

		} catch (Exception e) {
		}
	}

	public void ecommercePurchase(String upgrade_SKU) {
		try {

			// Only the seven SKU keeps price 6.99 with revenue 4.99. Every other SKU, including an
			// unknown one, gets price 4.99 and revenue 3.49.
			double revenue = 4.99;
			double price;

			if (upgrade_SKU.equals("bitx_one_time_seven")) {
				price = 6.99;
			} else {
				price = 4.99;
				revenue = 3.49;
			}

			Product p = new Product().setId(upgrade_SKU)
					.setName("BitX upgrade").setCategory("InApp")
					.setBrand("BitX").setPrice(price).setQuantity(1);

			ProductAction productAction = new ProductAction(
					ProductAction.ACTION_PURCHASE).setTransactionId("T12345")
					.setTransactionAffiliation(
							VLCApplication.getUtmSource(appContext))
					.setTransactionRevenue(revenue);

			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					.addProduct(p).setProductAction(productAction);

			Tracker tracker = VLCApplication.getInstance()
					.getTracker(VLCApplication.TrackerName.APP_TRACKER);
			tracker.setScreenName("transaction");
			// The currency is set on the tracker itself, so it also applies to later hits sent
			// through the same tracker.
			tracker.set("&cu", "EUR");
			tracker.send(builder.build());

		} catch (Exception e) {
		}
	}

	// Picks the in-app price tier (5 or 7) from the parity of the device id's character sum
	private static int computePriceTier() {
        // Example: the id "ab" sums to 97+98=195, which is odd, so the tier is 7; an even sum
        // keeps 5. A null or empty id sends an error event and returns 7.
        int in_app_type = 5;
        try {
            String deviceId = Utils.getUniqueDeviceId(appContext);
            new StringBuilder("deviceId = ").append(deviceId);

            if (deviceId == null || deviceId.equals("")) {
                Tracker tracker = VLCApplication.getInstance()
                        .getTracker(VLCApplication.TrackerName.APP_TRACKER);
                tracker.setScreenName("InAppController");
                tracker.send(new HitBuilders.EventBuilder(
                        "error_get_in_app_type", "seven_returned").build());
                in_app_type = 7;
                return in_app_type;
            }

            int sum_ch = 0;
            for (int i = 0; i < deviceId.length(); i++)
                sum_ch += deviceId.charAt(i);

			if (sum_ch % 2 == 1) {
				in_app_type = 7;
			}
        } catch (Exception e) {

            // Any exception lands here with in_app_type still 5, because both assignments of 7
            // come after the calls that can throw.
            Tracker tracker = VLCApplication.getInstance()
                    .getTracker(VLCApplication.TrackerName.APP_TRACKER);
            tracker.setScreenName("InAppController");
            tracker.send(new HitBuilders.EventBuilder(
                    "error_get_in_app_type", "five_returned").build());
        }
        return in_app_type;
    }

	/**
	 * The listener is stored first so the purchase callback can reach it, and a null helper fails
	 * at once with code 404. The label becomes "upgrade: " plus the class name or "error". It is
	 * used as the event category and the click list, and the purchase flow gets request code 10001
	 * and an empty payload.
	 */
	public void onUpgradeAppButtonClicked(Activity activity,
			PurchaseQueryListener listener) {
		purchaseListenerRef = new WeakReference<PurchaseQueryListener>(listener);

		if (mHelper == null) {
			listener.onPurchaseFail(new IabResult(404,
					"Error contacting google server! Please Try again later!"));
			return;
		}

		Tracker tracker = VLCApplication.getInstance()
				.getTracker(VLCApplication.TrackerName.APP_TRACKER);

		String current_activity = "";

		if (activity != null) {
			try {
				current_activity = activity.getLocalClassName();
			} catch (Exception e) {
			}
		}

		// The screen name takes the raw class name, possibly empty, before the label gets its
		// fallback and prefix.
		tracker.setScreenName(current_activity);

		int in_app_type = computePriceTier();

		if (current_activity.isEmpty()) {
			current_activity = "error";
		}

		current_activity = "upgrade: " + current_activity;

		try {
			if (in_app_type == 3) {
				ecommerceClick("bitx_one_time_three", current_activity);
				tracker.send(new HitBuilders.EventBuilder(current_activity,
						"one_time_three").build());

				mHelper.launchPurchaseFlow(activity, "bitx_one_time_three",
						10001, purchaseFinishedListener, "");
			} else if (in_app_type == 5) {
				ecommerceClick("bitx_one_time_five", current_activity);
				tracker.send(new HitBuilders.EventBuilder(current_activity,
						"one_time_five").build());

				mHelper.launchPurchaseFlow(activity, "bitx_one_time_five",
						10001, purchaseFinishedListener, "");
			} else if (in_app_type == 7) {
				ecommerceClick("bitx_one_time_seven", current_activity);
				tracker.send(new HitBuilders.EventBuilder(current_activity,
						"one_time_seven").build());

				mHelper.launchPurchaseFlow(activity, "bitx_one_time_seven",
						10001, purchaseFinishedListener, "");
			}
		} catch (IllegalStateException e) {
			// An IllegalStateException from the purchase launch maps to the same 404 failure as a
			// missing helper; other exceptions are not caught here.
			listener.onPurchaseFail(new IabResult(
					404, "Error contacting google server! Please Try again later!"));
		}
	}
}
