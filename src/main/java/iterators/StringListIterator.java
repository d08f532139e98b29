/*
 * Adapts a Java string list to libbox's StringIterator, whose hasNext and next the core calls in
 * turn; calling next past the end throws NoSuchElementException from the list iterator.
 */
package iterators;

import com.hiddify.core.libbox.StringIterator;

import java.util.Iterator;
import java.util.List;

// Walks a list of strings for the core.
public final class StringListIterator implements StringIterator {
    private final Iterator<String> iterator;

    public StringListIterator(List<String> values) {
        this.iterator = values.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public String next() {
        return iterator.next();
    }
}
