/*
 * Splits a mailto: URL into a map from lower-cased header names to decoded values, merging the
 * path address with any "to" header. The getters only read that map.
 */
package com.allalin.androidreader.util;

import android.net.Uri;

import com.allalin.androidreader.extra.TMLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed mailto: URL, e.g. "mailto:a@b.c?cc=d@e.f&subject=Hi&body=Text".
 */
public class MailToUtil {

    private static final String MAILTO_SCHEME = "mailto:";

    private final Map<String, String> headers = new HashMap<String, String>();

    public static MailToUtil parse(String url) {
        TMLog.ed(MailToUtil.class, "parse");
        MailToUtil mailTo = new MailToUtil();
        // Precondition: the URL starts with "mailto:"; the first seven characters are cut off
        // without being checked.
        String rest = url.substring(MAILTO_SCHEME.length());
        int q = rest.indexOf('?');
        String address = q == -1 ? rest : rest.substring(0, q);
        if (q != -1) {
            for (String pair : rest.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no "=" or an empty name are skipped; when a name appears twice, the
                // last value wins.
                if (eq > 0) {
                    mailTo.headers.put(Uri.decode(pair.substring(0, eq)).toLowerCase(Locale.ENGLISH), Uri.decode(pair.substring(eq + 1)));
                }
            }
        }
        // Addresses in the path and in a "to" header are both recipients.
        String to = Uri.decode(address);
        String toHeader = mailTo.headers.get("to");
        if (toHeader != null) {
            to = to.isEmpty() ? toHeader : to + ", " + toHeader;
        }
        mailTo.headers.put("to", to);
        return mailTo;
    }

    public String getTo() {
        return headers.get("to");
    }

    public String getCc() {
        // Null when the URL had no such header; after parse, getTo is never null.
        return headers.get("cc");
    }

    public String getSubject() {
        return headers.get("subject");
    }

    public String getBody() {
        return headers.get("body");
    }
}
