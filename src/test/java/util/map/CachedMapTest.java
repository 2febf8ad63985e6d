/*
 * Exercises CachedMap as an insertion-ordered map. Its ascending, descending and listener
 * iterators keep working while entries are removed, and its getEntry returns the entry added just
 * before a key. The helper map builds fixtures whose values are the upper-cased keys, and rest
 * drains an iterator into the keys it has left.
 */
package util.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CachedMapTest {
  private static CachedMap map(String... keys) {
    CachedMap map = new CachedMap();
    for (String key : keys)
      map.putIfAbsent(key, key.toUpperCase());
    return map;
  }

  /**
   * The raw Iterator yields Object, so each element is cast to Map.Entry to read its key.
   */
  private static List<Object> rest(Iterator iterator) {
    List<Object> keys = new ArrayList<>();
    while (iterator.hasNext())
      keys.add(((Map.Entry) iterator.next()).getKey());
    return keys;
  }

  @Test
  public void iteratorsStayValidWhileEntriesAreRemovedAndOnlyTheListenerIteratorSeesNewOnes() {
    CachedMap map = map("a", "b", "c", "d");
    Iterator up = map.iterator(), down = map.descendingIterator();
    IterableMap.ListenerIterator live = map.listenerIterator();
    assertEquals("a", ((Map.Entry) up.next()).getKey());
    assertEquals("d", ((Map.Entry) down.next()).getKey());
    assertEquals("a", live.next().getKey());

    map.remove("b"); // the next entry of the ascending iterator
    map.remove("a"); // the current entry of the listener iterator
    map.putIfAbsent("e", "E");
    // Traced: up stood on a, so with b and a gone it goes on to c and d, and it never sees e,
    // which was added after it was made; live does pick e up, and down, already past d, has only c
    // left.
    assertEquals(List.of("c", "d"), rest(up));
    assertEquals(List.of("c"), rest(down));
    assertEquals(List.of("c", "d", "e"), rest(live));
    assertNull(up.next()); // exhausted: null rather than an exception

    map.remove("e"); // the window's last entry, removed before it is reached
    Iterator window = map.iterator();
    // The window was made over c and d, so removing d after the iterator was made still drops d
    // from the walk.
    map.remove("d");
    assertEquals(List.of("c"), rest(window));
    // Only c is left, so it is both the eldest and the newest entry.
    assertEquals("c", map.eldest().getKey());
    assertEquals("c", map.newest().getKey());
  }

  @Test
  public void lookupsKeepTheFirstValueAndFollowTheChainThroughRemovals() {
    CachedMap map = map("a", "b", "c");
    // A present key keeps its first value: putIfAbsent hands back the existing A and the size
    // stays 3.
    assertEquals("A", map.putIfAbsent("a", "other"));
    assertEquals(3, map.size());
    assertEquals("a", map.getEntry("b").getKey()); // the entry added just before
    assertNull(map.getEntry("a"));
    assertNull(map.getEntry("x"));

    assertEquals("B", map.remove("b"));
    assertNull(map.remove("b"));
    assertFalse(map.contains("b"));
    assertEquals(2, map.size());
    // With b removed, the entry before c is a; b put again lands after c, so the entry before b is
    // now c.
    assertEquals("a", map.getEntry("c").getKey());
    assertNull(map.putIfAbsent("b", "B2"));
    assertEquals("c", map.getEntry("b").getKey());
  }
}
