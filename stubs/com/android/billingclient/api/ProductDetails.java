// Stand-in for the Play billing client's class of the same name (see BillingClient). The stand-in
// knows no prices, so its products carry no one-time offer.
package com.android.billingclient.api;

public final class ProductDetails {
    ProductDetails() {
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return null;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
