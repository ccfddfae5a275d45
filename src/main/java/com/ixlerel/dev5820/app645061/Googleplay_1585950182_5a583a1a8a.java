/*
 * Opens a store page whose target comes from a string resource. It picks the Amazon, other-store
 * or Google Play form according to MarketUtils checks, then gives MarketUtils.openLink two links
 * to try, which are identical in the other-store case.
 */
package com.ixlerel.dev5820.app645061;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1585950182_5a583a1a8a {

    public void runIntent(Context context) {
        String linkStr = context.getApplicationContext().getResources()
                .getString(R.string.Googleplay_1585950182_5a583a1a8a_sublink);

        // If the device uses the Amazon store
        if (MarketUtils.isAmazonDevice()) {
            linkStr = MarketUtils.toAmazonLink(linkStr);

            // If the Amazon conversion yields an empty string, a toast is shown instead of opening
            // anything.
            if (linkStr.length() > 0) {
                String strAppLink = "amzn://apps/".concat(linkStr);
                String strAppLinkAbove = "http://www.amazon.com/gp/mas/dl/"
                        .concat(linkStr);
                MarketUtils.openLink(context, strAppLink, strAppLinkAbove);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // If the device uses another store
        else if (MarketUtils.isOtherStore()) {

            linkStr = MarketUtils.getStoreLink(context, linkStr);
            // A null or empty store link does nothing, and the method still returns here.
            if (linkStr != null && !linkStr.equals("")) {
                MarketUtils.openLink(context, linkStr, linkStr);
            }
            return;
        }

        // Otherwise use Google Play links
        String strLink;

        String strAppLink = "market://".concat(linkStr);
        String strAppLinkAbove = "http://play.google.com/store/";

        if (linkStr.startsWith("details?") || linkStr.startsWith("developer?")) {

            strAppLinkAbove = strAppLinkAbove.concat("apps/");

        } else if (linkStr.startsWith("dev?")) {

            strAppLinkAbove = "https://play.google.com/store/apps/";
        }

        strLink = strAppLinkAbove.concat(linkStr);

        MarketUtils.openLink(context, strAppLink, strLink);
    }

}
