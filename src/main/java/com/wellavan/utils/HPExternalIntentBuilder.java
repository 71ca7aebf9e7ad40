/*
 * Builds Intents that hand work to other apps and launches them: placing a phone call, composing
 * an email or a plain-text share, posting a short message through a specific installed app or its
 * web page, and opening a store listing. Every method is static and keeps no state. The
 * request-code constants are passed to startActivityForResult, so the calling Activity can tell
 * launches apart in onActivityResult. Chooser titles come from the LocalisationProvider obtained
 * through the Container.
 */
package com.wellavan.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;

import io.fabric.sdk.android.services.network.UrlUtils;

import java.net.URLEncoder;
import java.util.List;

public class HPExternalIntentBuilder {

    /**
     * Request codes for startActivityForResult: composeMessage sends 1 and the four-argument
     * composeEmail sends 2, so a caller's onActivityResult can tell the results apart.
     */
    public static final int MESSAGE_REQ_CODE = 1;
    public static final int EMAIL_REQ_CODE = 2;
    public static final int TWEET_REQ_CODE = 3;

    /**
     * Returns silently when CALL_PHONE is not granted to this package, so the caller gets no sign
     * that nothing happened. ACTION_CALL places the call at once rather than opening the dialer,
     * which is why the permission is checked. FLAG_ACTIVITY_NEW_TASK lets a non-Activity Context
     * start it.
     */
    public static void dial(Context context, String phone) {
        if (context.getPackageManager().checkPermission(Manifest.permission.CALL_PHONE,
                context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL)
                .setData(Uri.parse("tel:" + phone))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void composeEmail(Fragment activity, String emailAddressesComma, String emailTitle) {
        // URLEncoder form-encodes the subject, so a space becomes "+", unlike Uri.encode in the
        // four-argument overload, which gives "%20". The addresses are inserted unencoded.
        String uri = "mailto:" + emailAddressesComma +
                "?subject=" + URLEncoder.encode(emailTitle);

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
        activity.startActivity(Intent.createChooser(emailIntent,
                Container.obtain(LocalisationProvider.class).localise("contact_via")));
    }

    public static void composeMessage(Activity activity, String message) {
        // Any app accepting ACTION_SEND with text/plain can handle this; the chooser is always
        // shown, titled with the localised "share_via" text.
        Intent sendIntent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivityForResult(Intent.createChooser(sendIntent,
                Container.obtain(LocalisationProvider.class).localise("share_via")), MESSAGE_REQ_CODE);
    }

    public static void composeEmail(Activity activity, String subject, String message) {
        // An empty address list gives a URI with no recipient, such as
        // "mailto:?subject=Hi&body=...".
        composeEmail(activity, "", subject, message);
    }

    public static void composeEmail(Context context, String emailAddressesComma, String subject, String message) {
        // Uri.encode escapes the subject and body, so "&" or "?" inside them cannot break the
        // query; for example, "A&B" becomes "A%26B". The cast means a Context that is not an
        // Activity throws ClassCastException.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + emailAddressesComma + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(message)));
        ((Activity) context).startActivityForResult(emailIntent, EMAIL_REQ_CODE);
    }

    public static void composeTweet(Activity context, String tweet) {
        Intent tweetIntent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, tweet)
                .setType("text/plain");

        PackageManager packManager = context.getPackageManager();
        // Lists the activities that can take a plain-text ACTION_SEND. The first one whose package
        // name starts with the given prefix gets the intent pinned to its class, so no chooser
        // appears.
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean resolved = false;
        for (ResolveInfo resolveInfo : resolvedInfoList) {
            if (resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
                tweetIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                resolved = true;
                break;
            }
        }
        if (resolved) {
            context.startActivity(tweetIntent);
        } else {
            // With no matching app, a web URL is opened with ACTION_VIEW instead, and the text is
            // URL-encoded into its query parameter.
            context.startActivity(new Intent().putExtra(Intent.EXTRA_TEXT, tweet)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://twitter.com/intent/tweet?text=" + UrlUtils.urlEncode(tweet))));
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the exact package is not installed, and
     * that maps to false. composeTweet, in contrast, matches by package-name prefix.
     */
    public static boolean isTwitterAppAvailable(Activity context) {
        try {
            context.getPackageManager()
                    .getApplicationInfo("com.twitter.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isFacebookAppAvailable(Activity context) {
        try {
            context.getPackageManager()
                    .getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The store URI scheme is chosen by whether the installer string contains "amazon". The regex
     * removes a suffix before the id; its unescaped dot matches any character, so "com.app.debug"
     * becomes "com.app". Any exception, including a null installer or no activity for the scheme,
     * is caught and printed.
     */
    public static void openAppReview(Activity context, String packageName, String installer) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (installer.contains("amazon")) {
                intent.setData(Uri.parse("amzn://apps/android?p=" + packageName.replaceAll("(.debug|.staging)", "")));
            } else {
                intent.setData(Uri.parse("market://details?id=" + packageName.replaceAll("(.debug|.staging)", "")));
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
