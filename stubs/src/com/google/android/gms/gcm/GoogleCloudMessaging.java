/* Stand-in for Google Cloud Messaging's GoogleCloudMessaging (play-services-gcm, not served): the
 * device's messaging client; the instance token it would hand out is FirebaseInstanceId's. */
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }
}
