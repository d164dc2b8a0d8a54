/*
 * The two untyped fields, store and extra, hold different types depending on the constructor, and
 * the methods cast them back to the types that constructor set. The int constructor, which
 * getInstance calls with 0, opens preference helpers for the token and for the encrypted,
 * hex-encoded config string. The Context constructor pairs SharedPreferences with Gson to keep a
 * JSON list of ConfigItem, which getConfigs reads and upsertConfig and removeConfig rewrite in
 * full. The other constructors hold view or insets objects for the size, padding and inset
 * methods, so a method called on an instance built for another role throws at runtime.
 */
package sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Preconditions;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.Gson;
import com.mob.MobSDK;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.SharePrefrenceHelper;


import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import smscore.SdkConfig;

import app.navigation.GsonTypeToken;


import com.google.android.material.internal.ViewUtils;
import config.ConfigItem;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * 设置类,主要操作是保存令牌
 */
public final class SmsSettings implements OnApplyWindowInsetsListener{
    public static SmsSettings instance = null;

    /**
     * Lazily creates the shared instance with argument 0, which takes the preference-helper branch
     * of the int constructor.
     */
    public static SmsSettings getInstance() {
        if (instance == null) {
            instance = new SmsSettings(0);
        }
        return instance;
    }

    public Object store;
    public  Object extra;

    //保存令牌
    public void saveToken(String token) {
        // A null or empty token is ignored, so any earlier token stays. store must be the helper
        // set by the int constructor.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        ((SharePrefrenceHelper) store).putString("token", token);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Here store must be a ViewUtils.OnApplyWindowInsetsListener and extra a RelativePadding, as set by the (OnApplyWindowInsetsListener, RelativePadding) constructor;
        // other setups fail with a ClassCastException.
        return ((ViewUtils.OnApplyWindowInsetsListener)store)
                .onApplyWindowInsets(
                        v,
                        insets,
                        new ViewUtils.RelativePadding(
                                (ViewUtils.RelativePadding)extra));
    }

    /**
     * Encrypts with AES-128 under a 16-byte key, the MD5 digest of a fixed string, and stores the
     * ciphertext as hex under "config"; loadConfig reverses these steps with the same key.
     * getBytes uses the default charset, which matches loadConfig's UTF-8 decoding on Android.
     */
    public void saveConfig(String config)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            ShortBufferException {
        if (TextUtils.isEmpty(config)) {
            return;
        }
        String appKey = SdkConfig.appKey;
        byte[] key = Data.rawMD5("sms.mob.com.sdk.2.0.0".getBytes());
        byte[] data = Data.AES128Encode(key, config.getBytes());
        String hex = Data.byteToHex(data);
        ((SharePrefrenceHelper) store).putString("config", hex);
    }

    /**
     * Returns null when nothing is stored or decryption yields null.
     */
    public String loadConfig()
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, ShortBufferException {
        String hex = ((SharePrefrenceHelper) store).getString("config");
        if (TextUtils.isEmpty(hex)) {
            return null;
        }
        String appKey = SdkConfig.appKey;
        byte[] data = hexToByte(hex);
        byte[] key = Data.rawMD5("sms.mob.com.sdk.2.0.0".getBytes());
        data = Data.AES128Decode(key, data);
        String config = null;
        if (data == null) {
            config = null;
        } else {
            config = new String(data, "UTF-8");
            // trim removes leading and trailing characters at or below U+0020, including any NUL
            // characters left at the end of the decoded bytes.
            config = config.trim();
        }
        return config;
    }

    /**
     * Reads two hex digits per byte: "0aff" gives {10, -1}, because 0xff is cast to byte. Null
     * input, an odd length or any non-hex pair returns null.
     */
    private byte[] hexToByte(String hex) {
        if (hex == null || hex.length() % 2 == 1) {
            return null;
        }
        byte[] bts = new byte[hex.length() / 2];
        for (int i = 0; i < bts.length; i++) {
            try {
                bts[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            } catch (Throwable t) {
                return null;
            }
        }
        return bts;
    }

    /**
     * Requires the Context constructor. A missing key, a JSON null or any parse exception all give
     * Kotlin's read-only empty list, which is why upsertConfig copies the result before changing
     * it.
     */
    public List<ConfigItem> getConfigs() {
            String json = ((SharedPreferences) store).getString("configs", null);

            if (json == null) {
                return CollectionsKt.emptyList();
            } else {
                try {
                    Type listType = new GsonTypeToken().getType();

                    List list = (List) ((Gson) extra).fromJson(json, listType);
                    return list != null ? list : CollectionsKt.emptyList();
                } catch (Exception e) {
                    return CollectionsKt.emptyList();
                }
            }
        }

    /**
     * Only valid on instances built by the Context constructor.
     */
    public SharedPreferences getPrefs() {
        return (SharedPreferences) store;
    }

    /**
     * Throws IllegalArgumentException when the first value exceeds the second, as with (5, 3);
     * equal values pass. Both ints are stored boxed.
     */
    public SmsSettings(int _originalrange, int _bounds) {
        Preconditions.checkArgument(_originalrange <= _bounds);
        this.store = _originalrange;

        this.extra = _bounds;
    }

    /**
     * A value of 1 puts empty Rects in both fields, and 7 leaves both null. Any other value opens
     * store on "SMSSDK", used for the token and config, and extra on "SMSSDK_VCODE".
     */
    public SmsSettings(int _dummy) {
        if (_dummy != 1) {
            if (_dummy != 7) {
                store = new SharePrefrenceHelper(MobSDK.getContext());
                ((SharePrefrenceHelper) store).open("SMSSDK", 2);
                extra = new SharePrefrenceHelper(MobSDK.getContext());
                ((SharePrefrenceHelper) extra).open("SMSSDK_VCODE", 1);
                return;

            }
            return;
        }



        store = new Rect();
        extra = new Rect();


    }


    /**
     * getWidth and getHeight then need the view to be an ExtendedFloatingActionButton and the
     * listener argument to be another SmsSettings, used as the fallback.
     */
    public SmsSettings(View view, Object listener) {
        this.extra = view;
        this.store = listener;


    }

    /**
     * onApplyWindowInsets hands the listener a new RelativePadding built from this stored one on
     * each call.
     */
    public SmsSettings(ViewUtils.OnApplyWindowInsetsListener config, ViewUtils.RelativePadding listener) {
        this.store = config;
        this.extra = listener;

    }

    /**
     * Both padding getters require extra to be an ExtendedFloatingActionButton.
     */
    public int getPaddingEnd() {
        return ((ExtendedFloatingActionButton) this.extra).getPaddingEnd();
    }

    public int getPaddingStart() {
        return ((ExtendedFloatingActionButton) this.extra).getPaddingStart();
    }


    public SmsSettings(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("vless_configs", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.store = sharedPreferences;

        this.extra = new Gson();

    }

    /**
     * Returns the parent's width minus its left and right padding and the button's left and right
     * margins, so 1080 - 32 - 48 = 1000 for 16px padding and 24px margins on each side. A parent
     * that is not a View, or that wraps its content, defers to the fallback in store.
     */
    public int getWidth() {
        if (!(((ExtendedFloatingActionButton)extra).getParent() instanceof View)) {
            return ((SmsSettings) store).getWidth();
        }

        View parent = (View) ((ExtendedFloatingActionButton)extra).getParent();
        ViewGroup.LayoutParams params = parent.getLayoutParams();

        if (params != null && params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return ((SmsSettings) store).getWidth();
        }

        int padding = 0;
        padding += parent.getPaddingLeft();
        padding += parent.getPaddingRight();

        int margin = 0;

        if (((ExtendedFloatingActionButton) extra).getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams =
                    (ViewGroup.MarginLayoutParams)((ExtendedFloatingActionButton)extra).getLayoutParams();

            if (marginParams != null) {
                margin += marginParams.leftMargin;
                margin += marginParams.rightMargin;
            }
        }

        return parent.getWidth() - margin - padding;
    }

    /**
     * The button's layout params are read first and must exist. Only a MATCH_PARENT button takes
     * its height from the parent, computed like getWidth, so 600 - 20 - 10 = 570; WRAP_CONTENT or
     * 0 defers to store, and any other value is returned as the fixed height.
     */
    public int getHeight() {

            if (((ExtendedFloatingActionButton) extra).getLayoutParams().height == android.view.ViewGroup.LayoutParams.MATCH_PARENT) {
                if (!(((ExtendedFloatingActionButton) extra).getParent() instanceof View)) {
                    return ((SmsSettings) store).getHeight();
                }

                View parent = (View) ((ExtendedFloatingActionButton) extra).getParent();
                ViewGroup.LayoutParams params = parent.getLayoutParams();

                if (params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    return ((SmsSettings) store).getHeight();
                }

                int padding = 0;
                padding += parent.getPaddingTop();
                padding += parent.getPaddingBottom();

                int margin = 0;

                if (((ExtendedFloatingActionButton) extra).getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams =
                            (ViewGroup.MarginLayoutParams) ((ExtendedFloatingActionButton) extra).getLayoutParams();

                    if (marginParams != null) {
                        margin += marginParams.topMargin;
                        margin += marginParams.bottomMargin;
                    }
                }

                return parent.getHeight() - margin - padding;
            }

            if (((ExtendedFloatingActionButton) extra).getLayoutParams().height == android.view.ViewGroup.LayoutParams.WRAP_CONTENT || ((ExtendedFloatingActionButton) extra).getLayoutParams().height == 0) {
                return ((SmsSettings) store).getHeight();
            }

            return ((ExtendedFloatingActionButton) extra).getLayoutParams().height;

    }

    /**
     * The width always fills the parent, and a stored height of 0 becomes WRAP_CONTENT: 0 gives
     * (MATCH_PARENT, WRAP_CONTENT) and 120 gives (MATCH_PARENT, 120).
     */
    public ViewGroup.LayoutParams getLayoutParams() {
        final int height = ((ExtendedFloatingActionButton) extra).getLayoutParams().height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : ((ExtendedFloatingActionButton) extra).getLayoutParams().height;
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    /**
     * Compares ids with a null-aware check and replaces only the first match, otherwise it
     * appends. With ids [a, b], upserting b replaces position 1 and upserting c adds position 2.
     * apply() updates the in-memory preferences at once and writes the whole list to disk in the
     * background.
     */
    public void upsertConfig(ConfigItem config) {
        Intrinsics.checkNotNullParameter(config, "config");
        List<ConfigItem> configs = CollectionsKt.toMutableList(getConfigs());
        int index = -1;
        Iterator<ConfigItem> iterator = configs.iterator();
        int i = 0;
        while (true) {
            if (!iterator.hasNext())
                break;
            if (Intrinsics.areEqual(((ConfigItem) iterator.next()).id, config.id)) {
                index = i;
                break;
            }
            i++;
        }
        if (index >= 0) {
            configs.set(index, config);
        } else {
            configs.add(config);
        }

        ((SharedPreferences) store).edit().putString("configs", ((Gson) extra).toJson(configs))
                .apply();
    }

    /**
     * Drops every config with this id, so all duplicates go too, and rewrites the key even when
     * nothing matched.
     */
    public void removeConfig(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        Iterable iterable = getConfigs();
        ArrayList target = new ArrayList();

        // keep every saved config except the one being deleted
        for (Object element : iterable) {
            if (!Intrinsics.areEqual(((ConfigItem) element).id, id)) {
                target.add(element);
            }
        }

        ((SharedPreferences) store).edit().putString("configs", ((Gson) extra).toJson(target)).apply();
    }
}
