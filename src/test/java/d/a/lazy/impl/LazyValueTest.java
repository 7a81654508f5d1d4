/*
 * Checks that SingleValue and ListValue call their source once, keep the result for later reads,
 * and drop it when a new source is set. The counter in each first source shows how many times it
 * actually ran.
 */
package d.a.lazy.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LazyValueTest {
    @Test
    public void singleValueTakesItsValueOnceAndANewSourceClearsIt() {
        AtomicInteger calls = new AtomicInteger();
        SingleValue<String> value = new SingleValue<>();
        value.setSource(() -> "first" + calls.incrementAndGet());
        assertEquals("first1", value.get());
        assertEquals("first1", value.get());
        value.setSource(() -> "second");
        assertEquals("second", value.get());
        // Only one call was made: the second get was served from the kept value, and the
        // replacement source never touches the counter.
        assertEquals(1, calls.get());
    }

    @Test
    public void listValueTakesItsItemsOnceAndANewSourceClearsThem() {
        AtomicInteger calls = new AtomicInteger();
        ListValue<String> list = new ListValue<>();
        list.setSource(() -> List.of("a" + calls.incrementAndGet()));
        assertEquals(List.of("a1"), list.getItems());
        assertEquals(List.of("a1"), list.getItems());
        list.setSource(() -> List.of("b"));
        assertEquals(List.of("b"), list.getItems());
        // As with SingleValue, the first source ran once, and the new source's items replaced the
        // kept list.
        assertEquals(1, calls.get());
    }
}
