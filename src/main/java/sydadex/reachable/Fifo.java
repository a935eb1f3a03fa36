package sydadex.reachable;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

/**
 * A first in, first out queue. Items must be mutually comparable, since the waiting ones are also
 * kept in a sorted set.
 */
public class Fifo { // a queue of work still to do
    private LinkedList queue;
    private Set waiting; // the items now in queue
    private final boolean unique;

    /**
     * With unique set, an item already waiting in the queue is not queued again; once removed, it
     * may be queued anew.
     */
    public Fifo(boolean unique_) {
        unique = unique_;
        queue = new LinkedList();
        waiting = new TreeSet();
    }

    public void addLast(Object o) {
        if (unique && !waiting.add(o))
            return; // already waiting
        queue.addLast(o);
    }

    public void addAll(Collection c) {
        if (c != null)
            addAll(c.toArray());
    }

    public void addAll(Object[] l) {
        if (l != null) {
            for (int i = 0; i < l.length; i++)
                addLast(l[i]);
        }
    }

    public Object removeFirst() { // the oldest item
        Object o = queue.removeFirst();
        waiting.remove(o);
        return o;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
