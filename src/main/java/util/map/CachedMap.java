package util.map;

import java.util.HashMap;
import java.util.Map;

/**
 * A map with caching for speeding up retrieval
 */
public class CachedMap extends IterableMap {
	/**
	 * Holds every linked node by key, so it must gain and lose entries together with the chain or
	 * lookups and the list diverge.
	 */
	private final HashMap cache = new HashMap<>();

	@Override
	protected Node find(Object key) {
		return (Node) cache.get(key);
	}

    /**
     * Check whether the map contains an item with "key" key
     */
    public boolean contains(Object key) {
        return cache.containsKey(key);
    }

	@Override
	public Object putIfAbsent(Object key, Object value) {
		var earlier = find(key);
		if (earlier != null) {
			return earlier.value;
		}

		// The cache keeps the very node that addNode linked in, so find never walks the chain.
		cache.put(key, addNode(key, value));

		return null;
	}

	@Override
	public Object remove(Object key) {
		var old = super.remove(key);

		// super.remove looks the node up through find, which reads this cache, so the key is
		// dropped only after unlinking.
		cache.remove(key);

		return old;
	}

	/**
	 * Returns the entry added just before the one with the given key
	 */
	public Map.Entry getEntry(Object name) {
		if (!contains(name)) {
			return null;
		}

		var node = (Node) cache.get(name);

		// Null when the key belongs to the first entry, which has no predecessor.
		return node.prev;
	}
}
