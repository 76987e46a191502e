/*
 * Checks that goldApp in the shared preferences stays false after merely starting a purchase, and
 * turns true only when onPurchasesUpdated reports a purchase whose JSON carries the unlocking
 * state.
 */
package velvovan.svgviewer.abstractClasses;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velvovan.svgviewer.fileExplorer.FileResultsActivity;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BaseSvgViewerActivityTest {

  @Test
  public void onlyAPurchasedItemUnlocksGold() throws Exception {
    BaseSvgViewerActivity activity = Robolectric.setupActivity(FileResultsActivity.class);
    // A separate wrapper reads the same preferences file that the activity writes.
    SvgFileOptionPreferences preferences = SvgFileOptionPreferences.newInstance(activity);

    // The billing stand-in loads the item and answers the started purchase unpaid.
    assertNotNull(activity.goldSkuDetails);
    activity.onStartPurchase(activity.goldSkuDetails);
    assertFalse(preferences.getGoldApp());

    BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    // The result is the same OK as below; only the purchaseState in the purchase JSON differs, so
    // this isolates the state check.
    activity.onPurchasesUpdated(ok, Collections.singletonList(new Purchase("{\"purchaseState\":2}", "")));
    assertFalse(preferences.getGoldApp());

    activity.onPurchasesUpdated(ok, Collections.singletonList(new Purchase("{\"purchaseState\":1}", "")));
    assertTrue(preferences.getGoldApp());
  }
}
