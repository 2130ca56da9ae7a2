/*
 * Opens a store page for the link held in a string resource, picking the store from
 * StoreLauncher's device checks: Amazon first, then an alternate store, else Google Play. Each
 * branch that opens anything passes StoreLauncher.openLink an app link and a web link.
 */
package com.mivorio.dev27966.app214596;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1582205148_422b4ccb6a {

    public void runIntent(Context context)
    {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1582205148_422b4ccb6a_sublink);
        String appUri;
        if (StoreLauncher.isAmazonDevice())
        {
            String amazonId = StoreLauncher.resolveAmazonId(sublink);
            // An empty Amazon id shows a toast instead of opening anything.
            if (amazonId.length() > 0) {
                appUri = "amzn://apps/";
                appUri = appUri.concat(amazonId);
                String amazonUrl = "http://www.amazon.com/gp/mas/dl/";
                amazonUrl = amazonUrl.concat(amazonId);
                StoreLauncher.openLink(context, appUri, amazonUrl);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (StoreLauncher.isAlternateStore())
        {
            String storeLink = StoreLauncher.resolveStoreLink(context, sublink);
            // A null or empty store link opens nothing and shows no message.
            if (storeLink != null && !storeLink.equals("")) {
                StoreLauncher.openLink(context, storeLink, storeLink);
            }
        }
        else
        {
            String webUrl;
            appUri = "market://";
            appUri = appUri.concat(sublink);
            webUrl = "http://play.google.com/store/";
            // The web path depends on the sublink's prefix: "details?" and "developer?" get the
            // apps path over http, "dev?" the apps path over https, and any other sublink the
            // plain store path.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
            {
                webUrl = "http://play.google.com/store/apps/";
            }
            else if (sublink.startsWith("dev?"))
            {
                webUrl = "https://play.google.com/store/apps/";
            }
            webUrl = webUrl.concat(sublink);

            StoreLauncher.openLink(context, appUri, webUrl);
        }
    }
}
