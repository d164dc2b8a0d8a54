// Stand-in for the MobTech SMS SDK's settings holder (not served by any registry): only the members sms/ calls.
package smscore;

public class SdkConfig {

    /**
     * The MobTech app key; this app registers none, so it stays null.
     */
    public static String appKey;
}
