// Stand-in for the MobTech SMS SDK's app-signature helper (not served by any registry): only the members sms/ calls.
package smscore;

import com.mob.MobSDK;
import com.mob.tools.utils.DH;

public class AppSignature {

    /**
     * Reads the signature MD5 now, through DH; null when the app's signature can't be read.
     */
    public static String getSignMd5() {
        final String[] signMd5 = new String[1];
        DH.requester(MobSDK.getContext()).getSignMD5().request(response -> signMd5[0] = response.getSignMD5());
        return signMd5[0];
    }
}
