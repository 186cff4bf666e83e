// Stand-in for the UT device-id SDK: a random 24-character id made on first use and kept in
// SharedPreferences, so it stays the same for the install.
package com.ut.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class UTDevice {

    private static final String PREFS = "ut_device";
    private static final String KEY_UTDID = "utdid";
    private static String sUtdid;

    public static synchronized String getUtdid(Context context) {
        if (sUtdid != null) {
            return sUtdid;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String utdid = prefs.getString(KEY_UTDID, null);
        if (utdid == null) {
            byte[] bytes = new byte[18];
            new SecureRandom().nextBytes(bytes);
            // 18 bytes give exactly 24 base64 characters, the length of a real utdid.
            utdid = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
            prefs.edit().putString(KEY_UTDID, utdid).apply();
        }
        sUtdid = utdid;
        return utdid;
    }
}
