// Stand-in for the MobTech SDK's MobSDK (not served by any registry): only the members sms/ calls.
package com.mob;

import android.content.Context;

public class MobSDK {

    /**
     * The running application, as the framework's ActivityThread knows it; null outside an app
     * process.
     */
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
