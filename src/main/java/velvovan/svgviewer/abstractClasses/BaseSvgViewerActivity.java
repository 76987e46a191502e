package velvovan.svgviewer.abstractClasses;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import velvovan.svgviewer.R;
import velvovan.svgviewer.model.SvgFile;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Base of the converter screens: the output format dialog and the gold item purchase. The gold
 * item's details load from the billing client when the screen is created; a completed purchase
 * sets goldApp and is passed to updateUI.
 */
public abstract class BaseSvgViewerActivity extends AppCompatActivity implements PurchasesUpdatedListener {

  public static final String GOLD_PRODUCT_ID = "gold_app";

  /**
   * Null until the billing client has answered.
   */
  protected ProductDetails goldSkuDetails;

  private BillingClient billingClient;

  public abstract void updateUI(Purchase purchase);

  /**
   * Converts every file of the screen in the stored format. Screens that convert override it.
   */
  public void convertFiles() {
  }

  public void convertFiles(SvgFile svgFile) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    billingClient = BillingClient.newBuilder(this)
        .setListener(this)
        .enablePendingPurchases()
        .build();
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          loadGoldDetails();
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
      }
    });
  }

  private void loadGoldDetails() {
    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
        .setProductId(GOLD_PRODUCT_ID)
        .setProductType(BillingClient.ProductType.INAPP)
        .build();
    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
        .setProductList(Collections.singletonList(product))
        .build();
    billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
          && !productDetailsList.isEmpty()) {
        goldSkuDetails = productDetailsList.get(0);
      }
    });
  }

  /**
   * Launches the purchase of the given product. Nothing starts while its details have not loaded.
   */
  public void onStartPurchase(ProductDetails productDetails) {
    if (productDetails == null) {
      return;
    }
    BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
        .setProductDetails(productDetails)
        .build();
    billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(Collections.singletonList(productParams))
        .build());
  }

  /**
   * Only a purchased item unlocks gold; a pending one is not paid yet.
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
      return;
    }
    for (Purchase purchase : purchases) {
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        SvgFileOptionPreferences.newInstance(this).setGoldApp(true);
        updateUI(purchase);
      }
    }
  }

  public void showConvertPopup() {
    showFormatDialog(null);
  }

  public void showConvertPopup(SvgFile svgFile) {
    showFormatDialog(svgFile);
  }

  /**
   * The items follow selectedFormat's indices (0 png, 1 jpeg, 2 pdf, 3 webp). A tap stores the
   * choice and converts all files, or only svgFile when it is not null.
   */
  private void showFormatDialog(SvgFile svgFile) {
    new AlertDialog.Builder(this)
        .setTitle(R.string.choose_output_format)
        .setItems(R.array.output_formats, (dialog, which) -> {
          SvgFileOptionPreferences.newInstance(this).setSelectedFormat(which);
          if (svgFile == null) {
            convertFiles();
          } else {
            convertFiles(svgFile);
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  /**
   * The toolbar's back arrow closes the screen.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    billingClient.endConnection();
  }
}
