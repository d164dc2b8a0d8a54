/*
 * Formats maps and lists as single strings for logging. Both helpers return an empty string for a
 * null collection and print null values or elements as empty text.
 */
package sms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 集合格式化
 */
public abstract class CollectionFormatter {
    static {
        "0123456789ABCDEF".toCharArray();
    }

    /**
     * Entries follow HashMap iteration order, so {a=1, b=null} can give "[ a:1 b: ]", and an empty
     * map gives "[ ]".
     */
    public static String mapToString(HashMap map) {
        if (map == null) {
            return "";
        }
        String logStr = "[";
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            logStr += " " + entry.getKey() + ":"
                    + (entry.getValue() == null ? "" : entry.getValue());
        }
        logStr += " ]";
        return logStr;
    }


    public static String joinList(ArrayList list) {
        if (list == null) {
            return "";
        } else {
            String result = "";

            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Object co = iterator.next();
                // The separator is added only while more items remain, so [x, null, y] gives "x ,
                // ,y" and an empty list gives "".
                result = new StringBuilder(result).append(co != null ? co : "").toString();
                if (iterator.hasNext()) {
                    result = result + " ,";
                }
            }

            return result;
        }
    }
}
