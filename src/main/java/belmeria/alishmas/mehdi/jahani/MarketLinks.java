/*
 * Chooses and opens store pages for an app: it checks the device maker, pulls a package id out of
 * a query-style sublink, builds a store link from the installing package, and opens a link through
 * a view intent with a fallback link.
 */
package belmeria.alishmas.mehdi.jahani;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links for the app pages that Market126773 opens.
 */
public class MarketLinks {

    /**
     * Amazon devices (Kindle Fire, Fire TV) open amzn:// links in the Amazon Appstore.
     */
    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Devices whose maker runs its own store, which gives the installer's link.
     */
    public static boolean isOtherStore() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) || "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package id of a sublink such as "details?id=com.example.app&hl=en", or "" when it has
     * none.
     */
    public static String parseId(String sublink) {
        if (sublink == null) {
            return "";
        }
        // Example: "details?id=com.example.app&hl=en" finds "id=" at 8, so the id starts at 11 and
        // runs to the '&', giving "com.example.app"; with no '&' the rest of the string is taken.
        int start = sublink.indexOf("id=");
        if (start < 0) {
            return "";
        }
        String id = sublink.substring(start + 3);
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }

    /**
     * The store link of the store that installed this app, or null when it was not installed
     * from a store that MarketLinks knows.
     */
    public static String getInstallerId(Context context, String sublink) {
        // The installer name can be null, for example for a sideloaded install; neither equals
        // test matches null, so the method then returns null.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        String id = parseId(sublink);
        if ("com.sec.android.app.samsungapps".equals(installer)) {
            return "samsungapps://ProductDetail/" + id;
        } else if ("com.huawei.appmarket".equals(installer)) {
            return "appmarket://details?id=" + id;
        }
        return null;
    }

    /**
     * Opens link, or fallbackLink when no installed app handles link.
     */
    public static void openLink(Context context, String link, String fallbackLink) {
        try {
            context.startActivity(viewIntent(link));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(fallbackLink));
        }
    }

    private static Intent viewIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // NEW_TASK lets startActivity work from a non-Activity context such as a service or the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
