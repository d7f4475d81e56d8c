/*
 * Holds two helpers: one pages through a collection, one reads a property value through a query
 * and a row callback.
 */
package com.syratec.svc.base.util;

import com.syratec.core.db.IRowProcessor;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.db.RowData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class QueryUtils {
    public static <T> Collection<T> selectRange(Collection<T> c, int from, int limit) {
        // With both bounds non-positive the same collection is returned; otherwise a new list,
        // e.g. from 2 and limit 3 on ten items gives the items at indexes 2 to 4.
        if (from <= 0 && limit <= 0) {
            return c;
        }
        Stream<T> stream = c.stream();
        if (from > 0) {
            stream = stream.skip(from);
        }
        if (limit > 0) {
            stream = stream.limit(limit);
        }
        return stream.collect(Collectors.toList());
    }

    public static String loadPropertyValue(String name, ISQLDataEntity sqlDataEntity, Query query) {
        StringBuilder strValue = new StringBuilder();
        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put("propertyName", name);
        // Column 1 of every row is appended, so several rows are concatenated and no rows yield an
        // empty string.
        sqlDataEntity.select(query, paramValues, new IRowProcessor() {

            @Override
            public void process(RowData data) {
                strValue.append(data.getString(1));
            }
        });
        return strValue.toString();
    }
}
