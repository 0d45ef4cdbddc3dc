/*
 * Connects the game's native engine to Amazon In-App Purchasing through IPurchaseManager. Requests
 * go out through the static PurchasingService calls, and results come back asynchronously to the
 * PurchasingListener methods registered in the constructor, which forward each outcome to
 * NativeEngine. Entitled receipts are reported fulfilled to the store before the engine is told.
 * mLastPurchasedSku links a purchase request to an ALREADY_PURCHASED reply, which carries no
 * receipt. mRetrieveInappPricesInProgress allows only one product-data request at a time.
 */
package com.prirorel.pirates;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.nordcurrent.adsystem.AdSystem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonPurchaseManager implements PurchasingListener, IPurchaseManager {
	private static final String TAG = "pirates";
	/**
	 * Updated from every successful user data, purchase or purchase-updates response; set to null
	 * when user data fails.
	 */
	private String amazonUserId = "";
	private String amazonMarketplace = "";


	/**
	 * Set by PurchaseInApp and cleared after every purchase response, so only one pending purchase
	 * is tracked; a second purchase before the reply overwrites it.
	 */
	private String mLastPurchasedSku = "";
	/**
	 * True from a product-data request until its response, whatever the status.
	 */
	boolean mRetrieveInappPricesInProgress = false;

	AmazonPurchaseManager(Activity parentActivity) {
		// Must run before any PurchasingService request, or the responses have no listener to
		// reach.
		PurchasingService.registerListener(parentActivity.getApplicationContext(), this);
	}

	/**
	 * Reports the Amazon market to the ad system.
	 */
	AdSystem.EMarket GetAdSystemMarketType() {
		return AdSystem.EMarket.AMAZON;
	}

	private void setAmazonUserId(final String newAmazonUserId, final String newAmazonMarketplace) {
		amazonUserId = newAmazonUserId;
		amazonMarketplace = newAmazonMarketplace;

		Log.d(TAG, "Setting Amazon user ID to: " + amazonUserId + " @ " + amazonMarketplace);
	}

	public void handleReceipt(final String purchaseToken, final Receipt receipt, final UserData userData) {
		// Only ENTITLED receipts reach the engine; consumable and subscription receipts from a
		// purchase produce no NativeEngine call.
		switch(receipt.getProductType()) {
		case ENTITLED:
			handleEntitlementPurchase(receipt, userData);
			break;
		default:
			break;
		}
	}

	private void handleEntitlementPurchase(final Receipt receipt, final UserData userData) {
		try{
			// A canceled receipt is reported as a failed purchase.
			if(receipt.isCanceled()) {
				Log.d(TAG, "handleEntitlementPurchase: receipt canceled");
				NativeEngine.onPurchaseFail(false);
			}
			else {
				String itemSku = receipt.getSku();
				Log.d(TAG, "NativeEngine.onPurchaseComplete(" + itemSku + ")");
				// Fulfillment is reported to the store before the engine is notified; a throw from
				// either call sends onPurchaseFail instead.
				PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

				NativeEngine.onPurchaseComplete(itemSku);
			}
		} catch(Throwable t) {
			Log.d(TAG, "handleEntitlementPurchase: exception");
			NativeEngine.onPurchaseFail(false);
		}
	}

	@Override
	public void RestorePurchase() {
		Log.d(TAG, "Restoring purchases.");

		// Both requests are asynchronous. getPurchaseUpdates(true) asks for the full purchase
		// history, and the answers arrive in onUserDataResponse and onPurchaseUpdatesResponse.
		PurchasingService.getUserData();
		PurchasingService.getPurchaseUpdates(true);
	}

	@Override
	public void onStart(Activity parentActivity) {
	}

	@Override
	public void onStop(Activity parentActivity) {
	}

	@Override
	public void PurchaseInApp(String product_id,
							  String developerPayload) {
		Log.d(TAG, "Purchasing in-app: '" + product_id + "'");
		mLastPurchasedSku = product_id;
		PurchasingService.purchase(product_id);
	}

	@Override
	public void ReceivePurchaseWithIntent(Intent data, int resultCode) {
		Log.d(TAG, "ReceivePurchaseWithIntent is not implemented!");
	}

	@Override
	public void ConsumeAllTransactions() {
		Log.d(TAG, "ConsumeAllTransactions is not implemented!");
	}

	void ResetAllTransactions() {
		Log.d(TAG, "ResetAllTransactions is not implemented!");
	}

	@Override
	public void ConsumePurchase(String purchaseToken) {
		Log.d(TAG, "ConsumePurchase is not implemented!");
	}

	@Override
	public void FetchInappInfo(String[] inapp_ids) {
		Log.d(TAG, "Fetching in-app's information.");
		// A call made while a request is pending is dropped, not queued.
		if (!mRetrieveInappPricesInProgress) {
			mRetrieveInappPricesInProgress = true;

			// Duplicate ids collapse into one SKU.
			final Set<String> productSkus = new HashSet<String>(Arrays.asList(inapp_ids));
			PurchasingService.getProductData(productSkus);
		}
    }

	@Override
	public void onUserDataResponse(final UserDataResponse response) {
		Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId() +
				") userIdRequestStatus: " + response.getRequestStatus() + ")");

		final UserDataResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
		case SUCCESSFUL:
			Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId()
					+ ", marketplace (" + response.getUserData().getMarketplace() + ") ");
			setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
			break;

		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "onUserDataResponse failed, status code is " + status);
			setAmazonUserId(null, null);
			break;
		}
	}

	@Override
	public void onProductDataResponse(final ProductDataResponse response) {
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

		switch (status) {
		case SUCCESSFUL:
			Log.d(TAG, "onProductDataResponse => SUCCESSFUL");
			final Map<String, Product> skus = response.getProductData();
			for (Map.Entry<String, Product> entry : skus.entrySet()) {
				Log.d(TAG, "Updating price for SKU: '" + entry.getKey() + "'");
				// Only SKUs the store returned get a price update; unknown SKUs are skipped
				// without a call.
				NativeEngine.UpdateInappPrice(entry.getKey(), entry.getValue().getPrice());
			}
			break;
		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "onProductDataResponse => FAILED");
			break;
		}
		mRetrieveInappPricesInProgress = false;
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus (" +
			 response.getRequestStatus() + ") userId (" + response.getUserData().getUserId() + ")");

		final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
		switch(status) {
		case SUCCESSFUL:
			setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
			// An empty receipt list is reported as onRestoreFail(true), which differs from the
			// onRestoreFail(false) sent for a failed request.
			if(response.getReceipts().size() > 0) {
				try {
					for(final Receipt receipt : response.getReceipts()) {
						switch(receipt.getProductType()) {
						case ENTITLED:
							// Only entitlements that are not canceled are fulfilled and restored;
							// consumables and subscriptions are skipped.
							if(!receipt.isCanceled()) {
								PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
								NativeEngine.onGetRestoredInapp(receipt.getSku());
							}
							break;
						case CONSUMABLE:
							// Do nothing
							break;
						case SUBSCRIPTION:
							// Do nothing
							break;
						}
					}

					// Sent with an empty string after every receipt on this page has been passed
					// on, whereas the ALREADY_PURCHASED path sends a real SKU.
					NativeEngine.onRestoreComplete("");
					// Safe method to check for more item purchase updates from the
					// Amazon Appstore.
					if(response.hasMore()) {
						Log.d(TAG, "onPurchaseUpdatesResponse: has more entries, loading next page");
						PurchasingService.getPurchaseUpdates(true);
					}
				}
				catch(Throwable t)	{
					Log.d(TAG, "handleEntitlementPurchase: exception");
					NativeEngine.onRestoreFail(false);
				}
			}
			else {
				NativeEngine.onRestoreFail(true);
				Log.d(TAG, "onPurchaseUpdatesResponse: nothing to restore");
			}
			break;
		case FAILED:
		case NOT_SUPPORTED:
			NativeEngine.onRestoreFail(false);
			Log.d(TAG, "onPurchaseUpdatesResponse: failed");
            break;
		}
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse response) {
		final String requestId = response.getRequestId().toString();
		final String userId = response.getUserData().getUserId();
		final PurchaseResponse.RequestStatus status = response.getRequestStatus();
		Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

		switch(status) {
		case SUCCESSFUL:
			final Receipt receipt = response.getReceipt();

			setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());

			Log.d(TAG, "NativeEngine.onPurchaseComplete(" + receipt.getSku() + ") - SUCCESSFULLY PURCHASED");
			Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
			// Routed through handleReceipt, so the receipt's product type decides whether the
			// engine hears of it.
			handleReceipt(response.getRequestId().toString(), receipt, response.getUserData());
			break;
		case ALREADY_PURCHASED:
			Log.d(TAG, "NativeEngine.onPurchaseComplete(" + mLastPurchasedSku + ") - ALREADY PURCHASED");
			// The response has no receipt here, so the SKU saved by PurchaseInApp is reported as
			// restored; it is empty if no purchase was recorded.
			NativeEngine.onRestoreComplete(mLastPurchasedSku);
			break;
		case INVALID_SKU:
		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "onPurchaseResponse: failed");
			NativeEngine.onPurchaseFail(true);
			break;
		}
		// Cleared for every status, including any not listed in the switch.
		mLastPurchasedSku = "";
	}
}
