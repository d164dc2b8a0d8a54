/*
 * Holds fixed Boolean flags and an integer version code, computed once from the version name.
 */
package sms;

public abstract class SdkConstants {
    public static final int versionCode;


    //默认假值
    public static final Boolean falseValue = Boolean.FALSE;

    //默认标志
    public static final Boolean defaultFlag = falseValue;
    /*
     * 默认为true的标志
     */
    public static final Boolean trueValue = Boolean.TRUE;

    static {
        String versionName = "3.7.8";
        int version = 0;
        int index = 0;

        String[] ver = versionName.split("\\.");
        int len = ver.length;
        while (index < len) {
            int pow = Integer.parseInt(ver[index]);

            // Each dot-separated part takes two decimal digits: "3.7.8" gives 3, then 307, then
            // 30708. A part above 99 would run into the next part's digits.
            version = version * 100 + pow;
            ++index;
        }

        versionCode = version;
    }
}
