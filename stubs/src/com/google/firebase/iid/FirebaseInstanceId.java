/* Stand-in for Firebase's FirebaseInstanceId (firebase-iid): the app instance's id and push token,
 * made on the device the first time they are asked for and kept in SharedPreferences. */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid";

    private final SharedPreferences mPreferences;

    private FirebaseInstanceId(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Like the real one, it needs no context: it uses the running application's. */
    public static FirebaseInstanceId getInstance() {
        try {
            Context application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return new FirebaseInstanceId(application);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }

    /** "instance id:secret", the handle a push service knows this app instance by. */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            return kept("id", 8) + ":" + kept("secret", 96);
        }
    }

    private String kept(String name, int randomBytes) {
        String value = mPreferences.getString(name, null);
        if (value == null) {
            byte[] bytes = new byte[randomBytes];
            new SecureRandom().nextBytes(bytes);
            value = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            mPreferences.edit().putString(name, value).apply();
        }
        return value;
    }
}
