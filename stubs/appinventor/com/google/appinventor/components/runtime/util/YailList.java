// Stand-in for App Inventor's runtime (the host that loads this extension): only what the extension calls.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.List;

/** A list as blocks hand it over: getObject(i) is zero-based over its items. */
public class YailList extends ArrayList<Object> {
    private YailList(List<?> items) {
        super(items);
    }

    public static YailList makeList(List<?> items) {
        return new YailList(items);
    }

    public Object getObject(int index) {
        return get(index);
    }
}
