/*
 * Turns a two-letter region code into display text: a flag emoji and a Chinese line name. Both
 * lookups upper-case the code with the root locale first, so "jp" and "JP" match alike and the
 * device language cannot change the casing. Both also treat "UK" and "GB" as the same region.
 */
package com.selveto.app.ui;

import java.util.Locale;

public final class RegionLabels {

    public static final String flagEmoji(RegionLabels regionLabels, String str) {
        String upperCase = str.toUpperCase(Locale.ROOT);
        switch (upperCase) {
            case "JP":
                return "🇯🇵";
            case "KR":
                return "🇰🇷";
            case "HK":
                return "🇭🇰";
            case "SG":
                return "🇸🇬";
            case "TW":
                return "🇹🇼";
            case "US":
                return "🇺🇸";
            case "DE":
                return "🇩🇪";
            case "UK":
            case "GB":
                return "🇬🇧";
            case "AU":
                return "🇦🇺";
            case "FR":
                return "🇫🇷";
            case "CA":
                return "🇨🇦";
            // Unknown codes get a globe symbol instead of a flag.
            default:
                return "🌐";
        }
    }

    public static final String regionName(RegionLabels regionLabels, String str) {
        String upperCase = str.toUpperCase(Locale.ROOT);
        switch (upperCase) {
            case "JP":
                return "日本加速专线";
            case "KR":
                return "韩国加速专线";
            case "HK":
                return "香港加速专线";
            case "SG":
                return "新加坡加速专线";
            case "TW":
                return "台湾加速专线";
            case "US":
                return "美国加速专线";
            case "DE":
                return "德国加速专线";
            case "UK":
            case "GB":
                return "英国加速专线";
            case "AU":
                return "澳大利亚加速专线";
            case "FR":
                return "法国加速专线";
            case "CA":
                return "加拿大加速专线";
            default:
                // The fallback appends the suffix to the code as passed, not upper-cased, so "br"
                // becomes "br加速专线".
                return str + "加速专线";
        }
    }
}
