/*
 * Walks the text of its CodePointIterable one code point at a time, advancing one or two chars per
 * step so that a surrogate pair comes out as a single value.
 */
package com.rentenor.spreadsheets.repack;

import java.util.Iterator;

final class CodePointIterator implements Iterator {
    private CodePointIterable iterable;
    private int index;
    private int limit;

    CodePointIterator(final CodePointIterable iterable) {
        this.iterable = iterable;
        this.index    = 0;
        this.limit    = iterable.text.length();
    }

    @Override
    public final boolean hasNext() {
        return index < limit;
    }

    @Override
    public final Object next() {
        // For a three-char text with a surrogate pair at index 1, index moves 0, 1, 3, and hasNext
        // then fails against limit 3.
        final int cp = iterable.text.codePointAt(index);
        index += Character.charCount(cp);
        return cp;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
