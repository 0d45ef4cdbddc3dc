/*
 * Drives in-app purchases through the Play Store billing service, version 3 of the AIDL interface,
 * and forwards results to NativeEngine static callbacks. onStart binds to the service, the
 * connection callback stores the binder proxy, and onStop unbinds. Every operation first checks
 * that the proxy exists and only logs if it does not. A purchase starts in PurchaseInApp, which
 * launches the buy intent with REQUEST_PURCHAISE. The returned activity result is passed to
 * ReceivePurchaseWithIntent. Restore and consume paths query owned items with getPurchases and
 * read the bundle's RESPONSE_CODE.
 */
package com.prirorel.pirates;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchaseManager implements IPurchaseManager {
	/**
	 * Null until onServiceConnected runs, and again after disconnect or onStop.
	 */
	IInAppBillingService mBillingService;
	ServiceConnection mServiceConnection;

	/**
	 * Renders a throwable's stack trace into a String through an auto-flushing PrintWriter.
	 */
	public static String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

	/**
	 * API version passed as the first argument to every billing call.
	 */
	public final int BILLING_VERSION = 3;

    /**
     * Codes compared against the RESPONSE_CODE int in returned bundles.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE= 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE= 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR= 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR= 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED= 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED= 8;

    GooglePurchaseManager(Activity parentActivity) {
        // The constructor only builds the connection callbacks. Binding happens in onStart.
        mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBillingService = IInAppBillingService.Stub.asInterface(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mBillingService = null;
			}
        };
    }

	public void RestorePurchase() {
		if (mBillingService == null) {
			Log.i("pirates", "iap. RestorePurchase: error: Service not connected");
		} else {
			// Starting at null makes a failed remote call fall into the null branch below.
			Bundle ownedItems = null;
			try {
				ownedItems = mBillingService.getPurchases(BILLING_VERSION, FullscreenActivity.mSingleton.getPackageName(), "inapp", null);
			} catch (RemoteException e) {
				e.printStackTrace();
				NativeEngine.onRestoreFail(false);
			}
			if (ownedItems == null) {
				NativeEngine.onRestoreFail(true);
			} else if (ownedItems.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
				NativeEngine.onRestoreFail(false);
			} else try {
				ArrayList<String> purchases = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// An empty owned list is reported as onRestoreFail(true).
				if (purchases.size() == 0) {
					NativeEngine.onRestoreFail(true);
				} else {
					// Each owned product id is passed to onGetRestoredInapp, and then
					// onRestoreComplete("") runs once. Two purchases give two onGetRestoredInapp
					// calls followed by one completion.
					for (int i = 0; i < purchases.size(); i++) {
						String purchaseData = purchases.get(i);
						String signature = signatures.get(i);
						String sku = new JSONObject(purchaseData).getString("productId");

						Log.i("pirates", "PurchaseManager::RestorePurchase -> NativeEngine.onRestoreComplete('" + sku + "')");
						NativeEngine.onGetRestoredInapp(sku);
					}

					NativeEngine.onRestoreComplete("");
				}

			} catch (JSONException e) {
				NativeEngine.onRestoreFail(false);
				e.printStackTrace();
				NativeEngine.onRestoreFail(true);
			}
		}
	}

    public void PurchaseInApp(String inappSKU, String developerPayload) {
		if (mBillingService == null) {
			Log.i("pirates", "iap. PurchaseInApp: error: Service not connected");
		} else {
			try {
				// The developerPayload argument is not forwarded. An empty string is sent instead.
				Bundle buyIntentBundle = mBillingService.getBuyIntent(BILLING_VERSION, FullscreenActivity.mSingleton.getPackageName(), inappSKU, "inapp", "");
				int response = buyIntentBundle.getInt("RESPONSE_CODE");

				// An item that is already owned is reported as a restore rather than as a purchase
				// failure.
				if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
					NativeEngine.onGetRestoredInapp(inappSKU);

					NativeEngine.onRestoreComplete("");
				} else if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// The purchase UI result returns to the activity with REQUEST_PURCHAISE. Any
					// response other than OK or already-owned is reported as
					// onPurchaseFail(false).
					FullscreenActivity.mSingleton.startIntentSenderForResult(pendingIntent.getIntentSender(), Consts.REQUEST_PURCHAISE, new Intent(), 0, 0, 0);
				} else {
					NativeEngine.onPurchaseFail(false);
				}
			} catch (RemoteException e) {
				NativeEngine.onPurchaseFail(false);
				e.printStackTrace();
			} catch (IntentSender.SendIntentException e) {
				NativeEngine.onPurchaseFail(false);
				e.printStackTrace();
			}
		}
    }

	public void ReceivePurchaseWithIntent(Intent data, int resultCode) {
		Log.i("pirates", "PurchaseManager::ReceivePurchaseWithIntent");

		// Any non-OK result code, such as a user cancel, skips the parse and ends in
		// onPurchaseFail(true).
		if (resultCode == Activity.RESULT_OK) {
			try {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				JSONObject jo = new JSONObject(purchaseData);
				String sku = jo.getString("productId");
				String purchase_token = jo.getString("purchaseToken");

				// On success the method returns here, so the final onPurchaseFail is not reached.
				NativeEngine.onPurchaseComplete(sku);
				return;
			} catch (JSONException e) {
				System.out.println("Failed to parse purchase data.");
				e.printStackTrace();
				NativeEngine.onPurchaseFail(false);
			}
		}

		NativeEngine.onPurchaseFail(true);
	}

	/**
	 * Consumes every owned in-app purchase without telling NativeEngine. An entry whose JSON fails
	 * to parse is skipped and the rest continue.
	 */
	void ResetAllTransactions() {
		if (mBillingService == null) {
			Log.i("pirates", "iap. ResetAllTransactions: error: Service not connected");
		} else {
			Bundle ownedItems = null;
			try {
				ownedItems = mBillingService.getPurchases(BILLING_VERSION, FullscreenActivity.mSingleton.getPackageName(), "inapp", null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// A null bundle, including after a RemoteException, ends the method silently.
			if (ownedItems == null) {
				return;
			}
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

				for (int i = 0; i < purchaseDataList.size(); ++i) {
					try {
						String purchaseData = purchaseDataList.get(i);
						JSONObject jo = new JSONObject(purchaseData);
						String purchaseToken = jo.getString("purchaseToken");

						ConsumePurchase(purchaseToken);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * For each owned purchase, NativeEngine is first told of completion and then the purchase is
	 * consumed. The product id is taken from the item list at the same index, or null if that list
	 * is absent.
	 */
	public void ConsumeAllTransactions() {
		if (mBillingService == null) {
			Log.i("pirates", "iap. ConsumeAllTransactions: error: Service not connected");
		} else {
			Bundle ownedItems = null;
			try {
				ownedItems = mBillingService.getPurchases(BILLING_VERSION, FullscreenActivity.mSingleton.getPackageName(), "inapp", null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if (ownedItems == null) {
				return;
			}
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

				for (int i = 0; i < purchaseDataList.size(); ++i) {
					try {
						String purchaseData = purchaseDataList.get(i);
						JSONObject jo = new JSONObject(purchaseData);
						String purchaseToken = jo.getString("purchaseToken");
						String sku = null;
						if (ownedSkus != null)
							sku = ownedSkus.get(i);

						// Reported before consuming, so the engine hears of every owned item even
						// when the consume call then fails.
						NativeEngine.onPurchaseComplete(sku);
						ConsumePurchase(purchaseToken);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
    }

	/**
	 * Looks up product details first and launches the buy flow only for the entry whose productId
	 * matches. Errors are printed and NativeEngine is never notified.
	 */
	void PurchaseInApp_OldImpl(String inappSKU, String developerPayload) {
		if (mBillingService == null) {
			Log.i("pirates", "iap. PurchaseInApp_OldImpl: error: Service not connected");
		} else {
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add(inappSKU);
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

			try {
				Bundle skuDetails = mBillingService.getSkuDetails(BILLING_VERSION, FullscreenActivity.mSingleton.getPackageName(), "inapp", querySkus);

				int response = skuDetails.getInt("RESPONSE_CODE");
				if (response == BILLING_RESPONSE_RESULT_OK) {
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

					for (String thisResponse : responseList) {
						JSONObject object = new JSONObject(thisResponse);
						String sku = object.getString("productId");
						String price = object.getString("price");
						if (sku.equals(inappSKU)) {
							System.out.println("price " + price);
							Bundle buyIntentBundle = mBillingService.getBuyIntent(BILLING_VERSION, FullscreenActivity.mSingleton.getPackageName(), sku, "inapp", developerPayload);
							System.out.println("Response " + buyIntentBundle.getByte("RESPONSE_CODE"));
							PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.get("BUY_INTENT");

							// If no buy intent is returned, nothing is launched.
							if (pendingIntent != null) {
								FullscreenActivity.mSingleton.startIntentSenderForResult(pendingIntent.getIntentSender(),
										1001,
										new Intent(),
										0,
										0,
										0);
							}
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Consumes a purchase by its token so it can be bought again. The returned response code is
	 * ignored, and a RemoteException is only printed.
	 */
	public void ConsumePurchase(String _purchase_token) {
		if (mBillingService == null) {
			Log.i("pirates", "iap. ConsumePurchase: error: Service not connected");
		} else {
			try {
				mBillingService.consumePurchase(BILLING_VERSION, FullscreenActivity.mSingleton.getPackageName(), _purchase_token);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requests details for all given ids in one call and passes each product's localized price
	 * string to NativeEngine.UpdateInappPrice.
	 */
	public void FetchInappInfo(String[] _inapp_ids) {
		if (mBillingService == null) {
			Log.i("pirates", "iap. FetchInappInfo: error: Service not connected");
		} else {
			Log.i("Pirates", "Start fetchinappinfo");
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(_inapp_ids)));

			String package_name = FullscreenActivity.mSingleton.getApplicationContext().getPackageName();

			try {
				Bundle skuDetails = mBillingService.getSkuDetails(BILLING_VERSION, package_name, "inapp", querySkus);

				int response = skuDetails.getInt("RESPONSE_CODE");
				if (response == BILLING_RESPONSE_RESULT_OK) {
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

					// The try is per entry, so one malformed detail string is logged and the
					// remaining prices are still delivered.
					for (String thisResponse : responseList) {
						try {
							JSONObject info = new JSONObject(thisResponse);
							String product_id = info.getString("productId");
							String localized_price = info.getString("price");

							Log.i("Pirates", String.format("FetchInappInfo: inapp_id (%s), localized_price(%s)",
									product_id, localized_price));

							NativeEngine.UpdateInappPrice(product_id, localized_price);
						} catch (JSONException e) {
							Log.e("Pirates", String.format("FetchIapInfo: exception (%s)", thisResponse));
							e.printStackTrace();
						}
					}
				}
			} catch (RemoteException e) {
				Log.e("Pirates", "FetchIapInfo exception");
				e.printStackTrace();
			}
		}
	}

	public void onStart(Activity parentActivity) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// An explicit package is set on the bind intent, so only the Play Store app's billing
		// service is bound.
		intent.setPackage("com.android.vending");
		// BIND_AUTO_CREATE starts the service if needed. mBillingService stays null until
		// onServiceConnected fires asynchronously.
		parentActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

	public void onStop(Activity parentActivity) {
		// Unbinds only when a service proxy is held, then clears it so later calls take the
		// not-connected path.
		if (mBillingService != null) {
			parentActivity.unbindService(mServiceConnection);
			mBillingService = null;
		}
    }

}
