/*
 * Static predicates and string helpers over android.net.Uri, each a single library call or
 * pattern.
 */
package com.mivorio.dev775341.app914411;

import android.net.Uri;
import android.webkit.URLUtil;

/**
 * Tells the kinds of link the web screen meets apart and gives their display forms.
 */
public class UrlUtils {
    /** A link of the app's own scheme. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** An http or https link, which the WebView loads itself. */
    public static boolean isWebUrl(Uri uri) {
        return URLUtil.isNetworkUrl(uri.toString());
    }

    /** The number of a tel: link, its escapes decoded. */
    public static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /** The link as a person reads it: its escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its http(s):// prefix and trailing slash. */
    public static String formatDisplayUrl(String url) {
        // (?i) lets the scheme match in any case, and only one trailing slash is removed, so a
        // text ending in two slashes keeps one.
        String text = url.replaceFirst("(?i)^https?://", "");
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }
}
