package util.map;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A linked list of entries whose iterators stay valid when entries are removed during iteration.
 * Use the iterators to access map values
 */
public class IterableMap implements Iterable {
    /**
     * The first node in the chain
     */
    Node head;

    /**
     * The last node in the chain
     */
    private Node tail;

    /**
     * Iterators notified about removals; an entry goes away once its iterator is no longer referenced
     */
    private final WeakHashMap iterators = new WeakHashMap<>();

    /**
     * Size of the map
     */
    private int size = 0;

    /**
     * Null while the map is empty.
     */
    public Map.Entry eldest() {
        return head;
    }

    /**
     * Item lookup by key
     */
    protected Node find(Object key) {
        var node = head;
        while (node != null) {
            // Every stored key must be non-null; a null key in the chain throws here.
            if (node.key.equals(key)) {
                return node;
            }
            node = node.next;
        }
        return null;
    }

    /**
     * Create a listener iterator and register it with the map
     */
    public ListenerIterator listenerIterator() {
        var iterator = new ListenerIterator();
        // Registered so removals reposition it; the value is unused and the entry goes away once
        // the caller drops the iterator.
        iterators.put(iterator, false);
        return iterator;
    }

    public Map.Entry newest() {
        return tail;
    }

    /**
     * Create a descending iterator and register it with the map
     */
    public Iterator descendingIterator() {
        // Walks from the current tail back to the current head; entries added later are not
        // visited.
        var iterator = new DescendingIterator(tail, head);
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Add a node to the map
     */
    Node addNode(Object key, Object value) {
        var node = new Node(key, value);
        // Only addNode increments and remove decrements, so size always equals the number of
        // linked nodes.
        size++;
        var last = tail;
        if (last == null) {
            head = node;
            tail = node;
        } else {
            last.next = node;
            node.prev = last;
            tail = node;
        }
        return node;
    }

    @Override
    public boolean equals(Object o) {
        // self check
        if (o == this) {
            return true;
        }
        // type check and cast
        if (!(o instanceof IterableMap)) {
            return false;
        }
        var m = (IterableMap) o;
        // size check.
        if (size() != m.size()) {
            return false;
        }
        // Entries are compared position by position, so the same pairs in a different order make
        // the maps unequal.
        var mIter = iterator();
        var oIter = m.iterator();
        while (mIter.hasNext() && oIter.hasNext()) {
            var mNext = (Map.Entry) mIter.next();
            var oNext = oIter.next();
            if ((mNext == null && oNext != null) || (mNext != null && !mNext.equals(oNext))) {
                return false;
            }
        }
        return !mIter.hasNext() && !oIter.hasNext();
    }

    public Object putIfAbsent(Object key, Object value) {
        var earlier = find(key);
        if (earlier != null) {
            return earlier.value;
        }

        addNode(key, value);

        return null;
    }

    public Object remove(Object key) {
        var node = find(key);
        if (node == null) {
            return null;
        }

        size--;

        // Listeners run before unlinking so they can still read the node's prev and next links to
        // step past it.
        if (!iterators.isEmpty()) {
            // notify listeners
            for (var listener : (Set<Listener>) iterators.keySet()) {
                listener.onRemove(node);
            }
        }

        // previous
        var prev = node.prev;
        if (prev != null) {
            prev.next = node.next;
        } else {
            head = node.next;
        }
        // next
        var next = node.next;
        if (next != null) {
            next.prev = prev;
        } else {
            tail = prev;
        }

        // Cleared only after every registered iterator has already moved off this node.
        node.next = null;
        node.prev = null;

        return node.value;
    }

    @Override
    public int hashCode() {
        int h = 0;
        // A sum ignores order, so maps that differ only in entry order share a hash.
        for (var j : this) {
            h += j.hashCode();
        }
        return h;
    }

    @Override
    public Iterator iterator() {
        // The window is fixed at creation: entries appended afterwards are never returned.
        var iterator = new AscendingIterator(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }

    public int size() {
        return size;
    }

    @Override
    public String toString() {
        var sb = new StringBuilder();
        sb.append("[");
        var iter = iterator();
        while (iter.hasNext()) {
            sb.append(iter.next().toString());
            if (iter.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * A linked entry of the map
     */
    static class Node implements Map.Entry<Object, Object> {
        final Object key;
        final Object value;
        Node next;
        Node prev;

        Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Node)) {
                return false;
            }
            var e = (Node) o;
            return (key.equals(e.key) && value.equals(e.value));
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public Object setValue(Object value) {
            // Entries are read-only; values change only by removing and adding again.
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * Receives notifications about removed nodes
     */
    public static abstract class Listener {
        /**
         * Called before a node is unlinked from the map
         */
        abstract void onRemove(Node node);
    }

    static class AscendingIterator extends LinkedIterator {
        AscendingIterator(Node nextNode, Node end) {
            super(nextNode, end);
        }

        @Override
        Node stepBack(Node node) {
            return node.prev;
        }

        @Override
        Node stepForward(Node node) {
            return node.next;
        }
    }

    private static class DescendingIterator extends LinkedIterator {
        DescendingIterator(Node nextNode, Node end) {
            super(nextNode, end);
        }

        @Override
        Node stepBack(Node node) {
            return node.next;
        }

        @Override
        Node stepForward(Node node) {
            return node.prev;
        }
    }

    /**
     * Unlike the fixed-window iterators, this one follows the live chain from head, so it also
     * returns entries added after creation.
     */
    public class ListenerIterator extends Listener implements Iterator {
        private Node current;
        // true until the first call to next
        private boolean beforeStart = true;

        ListenerIterator() {
        }

        @Override
        void onRemove(Node node) {
            // Moving back to the predecessor makes the next call return the removed node's
            // successor; with no predecessor it restarts from head.
            if (node == current) {
                current = current.prev;
                beforeStart = current == null;
            }
        }

        @Override
        public Map.Entry next() {
            if (beforeStart) {
                beforeStart = false;
                current = head;
            } else {
                // Returns null rather than throwing once the end is passed.
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public boolean hasNext() {
            if (beforeStart) {
                return head != null;
            } else {
                return current != null && current.next != null;
            }
        }
    }

    /**
     * Iterates the fixed window from nextNode to end, both inclusive, stepping in the direction
     * given by the subclass.
     */
    private abstract static class LinkedIterator extends Listener implements Iterator {
        Node end;
        Node nextNode;

        /**
         * Both the initial node to be returned by the next call to next and the expected last node.
         */
        LinkedIterator(Node nextNode, Node end) {
            this.end = end;
            this.nextNode = nextNode;
        }

        private Node advance() {
            // A null end means the window was empty from the start or has been emptied by
            // removals; a null nextNode means it has been walked to the end.
            if (nextNode == null || nextNode == end || end == null) {
                return null;
            }
            return stepForward(nextNode);
        }

        @Override
        public void onRemove(Node node) {
            // Removing the last node left in the window empties it.
            if (end == node && node == nextNode) {
                // the removed node was the only one left
                nextNode = end = null;
            }
            // end is moved first so that advance below compares against the updated end.
            if (end == node) {
                end = stepBack(end);
            }
            if (nextNode == node) {
                // The removed node is still linked here, so stepping forward from it reaches its
                // real successor.
                nextNode = advance();
            }
        }

        @Override
        public Map.Entry next() {
            // Returns null instead of throwing when exhausted.
            var node = nextNode;
            nextNode = advance();
            return node;
        }

        @Override
        public boolean hasNext() {
            return nextNode != null;
        }

        abstract Node stepBack(Node node);

        abstract Node stepForward(Node node);
    }
}
