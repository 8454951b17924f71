/*
 * Looks up each AvOIDS key in the map in argument order and returns the first non-null value, or
 * null when none matches.
 */
package by.telvavan.jce.cert;

import java.util.Map;
import java.util.Objects;

public class AvOIDSHelper {

    private AvOIDSHelper() {
    }

    public static String getValue(Map<String, String> map, AvOIDS... enums) {
        String value = null;
        for (AvOIDS enumValue : enums) {
            value = map.get(enumValue.getKey());
            if (Objects.nonNull(value)) {
                break;
            }
        }
        return value;
    }

}
