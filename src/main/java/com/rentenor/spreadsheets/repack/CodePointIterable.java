/*
 * Wraps a string so that a for-each loop yields its Unicode code points as Integer objects, one
 * per step.
 */
package com.rentenor.spreadsheets.repack;

import java.util.Iterator;

public final class CodePointIterable implements Iterable {
    final String text;

    public CodePointIterable(final String text) {
        this.text = text;
    }

    @Override
    public final Iterator iterator() {
        return new CodePointIterator(this);
    }
}
