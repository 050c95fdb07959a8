/*
 * Static helpers that the web screen calls before handing a link to another app: buildUri and
 * rebuildUri make Uris, and toNativeAppUri unwraps intent: links.
 */
package com.mivorio.dev775341.app914411;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the Uris that the web screen hands to other apps. The web screen passes an integer to
 * buildUri and rebuildUri at each call site; it is taken as given and does not change the Uri.
 */
public class UriIntentFactory {

    /** A tel: Uri for the number. */
    public static Uri buildUri(String phoneNumber, int code) {
        // fromParts takes the number unencoded and escapes it, so a space in the number is sent as
        // %20.
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /** The link built again from its encoded parts, keeping its scheme, query and fragment. */
    public static Uri rebuildUri(Uri uri, int code) {
        // An opaque Uri such as mailto: has no path or query, so it is rebuilt from its
        // scheme-specific part and its fragment.
        if (uri.isOpaque()) {
            return new Uri.Builder().scheme(uri.getScheme())
                    .encodedOpaquePart(uri.getEncodedSchemeSpecificPart())
                    .encodedFragment(uri.getEncodedFragment()).build();
        }
        return uri.buildUpon().build();
    }

    /**
     * The Uri another app opens for a link that is not a web address: an intent: link gives the
     * data of the intent it describes, any other link is opened as it is.
     */
    public static Uri toNativeAppUri(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        // parseUri throws URISyntaxException for a malformed intent: link, which reaches the
        // caller just as the no-data case below does.
        Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        if (data == null) {
            throw new URISyntaxException(uri.toString(), "intent link without data");
        }
        return data;
    }
}
