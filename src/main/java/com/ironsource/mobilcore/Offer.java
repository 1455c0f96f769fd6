package com.ironsource.mobilcore;

/**
 * An offer of a feed, as its JSON names it.
 */
final class Offer {

    private Offer() {
    }

    /**
     * Where an offer's click leads, from the offer's "type": "market" (the store page),
     * "deeplink" (an app's own link), "apk" (an APK to download) or "cpc" (a web page).
     */
    enum OfferType {
        OFFER_TYPE_MARKET("market"),
        OFFER_TYPE_DEEPLINK("deeplink"),
        OFFER_TYPE_APK_DOWNLOAD("apk"),
        OFFER_TYPE_CPC("cpc");

        private final String value;

        OfferType(String value) {
            this.value = value;
        }

        /**
         * A missing or unknown type is a market offer.
         */
        static OfferType fromString(String type) {
            for (OfferType offerType : values()) {
                if (offerType.value.equalsIgnoreCase(type)) {
                    return offerType;
                }
            }
            return OFFER_TYPE_MARKET;
        }
    }
}
