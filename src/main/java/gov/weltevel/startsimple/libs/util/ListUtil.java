/*
 * Splits a list into consecutive, independently copied chunks of at most size items; 5 items with
 * size 2 give chunks of 2, 2 and 1.
 */
package gov.weltevel.startsimple.libs.util;

import java.util.ArrayList;
import java.util.List;

public final class ListUtil {

    public static <T> List<List<T>> chunk(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();

        int offset = 0;
        int length = list.size();
        while (offset < length) {
            // offset += size runs inside the bound, so size must be positive or the loop never
            // ends.
            result.add(new ArrayList<>(list.subList(offset, Math.min(length, offset += size))));
        }
        return result;
    }
}
