/*
 * Static helpers that build ACTION_VIEW or ACTION_SENDTO intents from links. openAppLink turns a
 * missing handler into false, while openUrl lets the exception through to its caller.
 */
package com.mivorio.dev775341.app914411;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the intents with which the web screen hands links to other apps.
 */
public class IntentUtils {

    /** Opens the app link in the app that takes its scheme; false if none does. */
    public static boolean openAppLink(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Views the url; throws ActivityNotFoundException when no app takes it. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * An intent to write a message to the address of an sms: or smsto: link (smsto: sends to it,
     * sms: views it), with the text of its body parameter if it has one.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        // Worked example: for "smsto:123%204?body=Hi%20there" the encoded part is
        // "123%204?body=Hi%20there", so the address decodes to "123 4" and the sms_body extra to
        // "Hi there".
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        String address = Uri.decode(query < 0 ? part : part.substring(0, query));
        String action = "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        Intent intent = new Intent(action, Uri.fromParts(scheme, address, null));
        if (query >= 0) {
            // Every body parameter is read in order, so when there are several the last one wins;
            // all other parameters are ignored.
            for (String param : part.substring(query + 1).split("&")) {
                if (param.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(param.substring(5)));
                }
            }
        }
        return intent;
    }
}
