/*
 * Captures the generic type List of ConfigItem for Gson deserialization.
 */
package app.navigation;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import config.ConfigItem;

public final class GsonTypeToken extends TypeToken<List<ConfigItem>> {}
