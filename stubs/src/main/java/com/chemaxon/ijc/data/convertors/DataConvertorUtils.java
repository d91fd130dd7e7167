// Stand-in for the data library's value-to-text convertors: written from this module's callers.
package com.chemaxon.ijc.data.convertors;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DataConvertorUtils {

    private DataConvertorUtils() {
    }

    public static String convertDateToText(Date date, boolean withTime) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(date);
    }

    public static String convertObjectToText(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
