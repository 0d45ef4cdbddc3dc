/*
 * In-app billing contract for buying, restoring, consuming and pricing products, with start and
 * stop hooks for service binding.
 */
package com.prirorel.pirates;

import android.app.Activity;
import android.content.Intent;

public interface IPurchaseManager {
	public void ConsumeAllTransactions();
	public void PurchaseInApp(String _inapp_sku, String _developer_payload);
	public void FetchInappInfo(String[] _inapp_ids);
	public void ReceivePurchaseWithIntent(Intent data, int resultCode);
	public void ConsumePurchase(String purchase_token);
	public void RestorePurchase();

	public void onStart(Activity parent);
	public void onStop(Activity parent);
}
