// Stand-in for the MobTech SDK's device-info requester DH (not served by any registry): only the members sms/ calls.
package com.mob.tools.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Collects the wanted device values, then reads them all in request(): each is what the device
 * reports now, or null where it reports nothing or refuses (a missing permission, say).
 */
public class DH {

    public interface DHResponder {
        void onResponse(DHResponse response);
    }

    public static class DHResponse {
        private final Map<String, String> values;

        DHResponse(Map<String, String> values) {
            this.values = values;
        }

        public String getSignMD5() {
            return values.get("signMD5");
        }

        public String getSimSerialNumber() {
            return values.get("simSerialNumber");
        }

        public String getCarrier() {
            return values.get("carrier");
        }

        public String getNetworkTypeForce() {
            return values.get("networkType");
        }

        public String getDeviceId() {
            return values.get("deviceId");
        }
    }

    private final Context context;
    private final Map<String, Callable<String>> wanted = new LinkedHashMap<>();

    private DH(Context context) {
        this.context = context;
    }

    public static DH requester(Context context) {
        return new DH(context);
    }

    /**
     * MD5 (hex) of the app's first signing certificate.
     */
    public DH getSignMD5() {
        wanted.put("signMD5", () -> {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return signatures == null || signatures.length == 0 ? null : Data.byteToHex(Data.rawMD5(signatures[0].toByteArray()));
        });
        return this;
    }

    public DH getSimSerialNumber() {
        wanted.put("simSerialNumber", () -> telephony().getSimSerialNumber());
        return this;
    }

    /**
     * The SIM operator's MCC+MNC.
     */
    public DH getCarrier() {
        wanted.put("carrier", () -> telephony().getSimOperator());
        return this;
    }

    /**
     * The active network's type in lower case ("wifi", "mobile", ...), "none" while not
     * connected. It is read afresh on every request, whether forced or not.
     */
    public DH getNetworkTypeForce(boolean force) {
        wanted.put("networkType", () -> {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info == null || !info.isConnected() ? "none" : info.getTypeName().toLowerCase(Locale.ROOT);
        });
        return this;
    }

    /**
     * The device's ANDROID_ID.
     */
    public DH getDeviceId() {
        wanted.put("deviceId", () -> Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return this;
    }

    /**
     * Answers on the calling thread, before returning.
     */
    public void request(DHResponder responder) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Callable<String>> item : wanted.entrySet()) {
            try {
                values.put(item.getKey(), item.getValue().call());
            } catch (Exception e) {
                values.put(item.getKey(), null);
            }
        }
        responder.onResponse(new DHResponse(values));
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
