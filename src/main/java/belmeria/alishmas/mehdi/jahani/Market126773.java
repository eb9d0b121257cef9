package belmeria.alishmas.mehdi.jahani;

import android.content.Context;
import android.widget.Toast;

public class Market126773 {

    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market126773_sublink);

        if (MarketLinks.isAmazonDevice()) {
            String amazonPackageId = MarketLinks.parseId(sublink);

            // An empty parsed id shows a toast instead of opening anything.
            if (amazonPackageId.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + amazonPackageId, "http://www.amazon.com/gp/mas/dl/" + amazonPackageId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isOtherStore()) {
            String installerId = MarketLinks.getInstallerId(context, sublink);

            // A null or empty installer id does nothing, with no toast.
            if (installerId != null && !installerId.equals("")) {
                MarketLinks.openLink(context, installerId, installerId);
            }
        } else {
            final String primaryLinkPrefix = "market://";

            final String fallbackLinkPrefix;

            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                fallbackLinkPrefix = "http://play.google.com/store/apps/";
            } else if (sublink.startsWith("dev?")) {
                fallbackLinkPrefix = "https://play.google.com/store/apps/";
            } else {
                fallbackLinkPrefix = "http://play.google.com/store/";
            }

            MarketLinks.openLink(context, primaryLinkPrefix + sublink, fallbackLinkPrefix + sublink);
        }
    }
}
