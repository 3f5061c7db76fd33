package be.pellatix.red.mobile.android.ipaper.inapppurchase;

import android.app.Activity;

import be.pellatix.red.mobile.android.ipaper.PaperApp;

import net.pellatix.android.iab.IabHelper;
import net.pellatix.android.iab.IabResult;
import net.pellatix.android.iab.Inventory;
import net.pellatix.android.iab.Purchase;

/**
 * Helper for launching in-app purchases.
 */
public final class BillingHelper
{
	/**
	 * The inventory
	 */
	private static Inventory inventory;
	
	/**
	 * No instantiation
	 */
	private BillingHelper()
	{
	}
	
	/**
	 * Buy a particular sku.
	 * @param payload The payload to be launched.
	 * @param sku The sku to be purchased.
	 * @param activity The activity which needs to be refreshed through the inapppurchase flow.
	 */
	public static void launchInAppPurchaseFlow(final DeveloperPayLoad payload, final String sku, final Activity activity)
	{
		// The sku is queried first so that an owned copy can be consumed and bought again. Every
		// branch ends by launching the purchase flow, even when the query fails.
		PaperApp.getIabHelper().queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				// Static and replaced on every query; the purchase callback reads whatever
				// inventory was stored last.
				inventory = inv;

				if (result.isSuccess() || inventory != null) {

					if (inv.hasPurchase(sku)) {

						IabHelper helper = PaperApp.getIabHelper();
						helper.consumeAsync(inv.getPurchase(sku), new IabHelper.OnConsumeFinishedListener() {

							@Override
							public void onConsumeFinished(Purchase purchase, IabResult result) {
								// The consume result is ignored; the purchase flow starts whether
								// or not consumption succeeded.
								launchPurchaseFlow(payload, sku, activity, payload.getPaperId());
							}
						});

					} else {
						//User has never purchased this sku before -> Allow him to just do so.
						launchPurchaseFlow(payload, sku, activity, payload.getPaperId());
					}

				} else {

					//There was some failure.
					launchPurchaseFlow(payload, sku, activity, payload.getPaperId());
				}
			}

		});
	}

	/**
	 * Launch the purchase flow
	 * @param payload The developer payload
	 * @param sku The SKU to be launched
	 * @param activity
	 * @param paperId To make sure you can differentiate between the different responses coming for different papers.
	 */
	private static void launchPurchaseFlow(final DeveloperPayLoad payload, final String sku, final Activity activity,
                                    long paperId)
	{
		// The paper id is narrowed to an int request code and its upper bits are dropped; for
		// example, 4294967297 becomes 1. The payload's paper id must be non-null, since it is
		// unboxed here.
		PaperApp.getIabHelper().launchPurchaseFlow(activity, sku, (int) paperId, new IabHelper.OnIabPurchaseFinishedListener()
        {

            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info)
            {
                switch(result.getResponse()) {
                    // Purchase succeeded
                    case 0:

                        //We don't expect that we are still in the inventory. So erase it.
                        if (inventory != null) {
                            // Keeps the shared inventory from reporting this sku as owned on a
                            // later query.
                            inventory.erasePurchase(info.getSku());
                        }
                        //On success send the purchase to the backend
                        new HandleResponseTask(info, payload, activity).execute();
                        
                        break;
                        
                    // Item already owned
                    case 7:

                        //We don't expect that we are still in the inventory. So erase it.
                        //Since the item was already purchased, we can consider this as a success.

                        final Purchase purchase = inventory.getPurchase(sku);

                        IabHelper helper = PaperApp.getIabHelper();
                        // An owned item is consumed first and then sent to the backend like a new
                        // purchase.
                        helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {

                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                inventory.erasePurchase(purchase.getSku());
                                new HandleResponseTask(purchase, payload,
                                        activity).execute();
                            }
                        });
                        
                        break;
						
                    // Any other response, including a cancel or an error, sends nothing to the
                    // backend.
                    default:
                        break;
                }
            }
        }, payload.getPayload());
	}
}
