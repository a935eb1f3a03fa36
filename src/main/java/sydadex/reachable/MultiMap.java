/*
 * Maps each Comparable key to a sorted set of Comparable values held in a TreeMap, so adding the
 * same pair twice keeps one copy. addPair inserts a pair; get returns the pairs for one key as two
 * parallel arrays whose runtime type comes from the example arrays given to the constructor. clear
 * empties the whole store.
 */
package sydadex.reachable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class MultiMap { // maps K x V -> K x V
    private Object[] kArrayType; // used to make type conversions quick
    private Object[] k1ArrayType;
    private Object[] vArrayType;
    private Object[] v1ArrayType;
    private SortedMap store;

    public MultiMap(Object[] kArrayExample, Object[] vArrayExample) { // an example of
        // each kind of object used in the structure
        store = new TreeMap();
        // Only a zero-length example is used as the array template; anything else falls back to
        // Comparable[0].
        if (kArrayExample != null && kArrayExample.length == 0) {
            kArrayType = kArrayExample;
        } else {
            kArrayType = new Comparable[0];
        }
        LinkedList l = new LinkedList();
        l.add(null);
        // A one-element array of the same runtime type as kArrayType, with its slot set to null.
        k1ArrayType = l.toArray(kArrayType);
        if (vArrayExample != null && vArrayExample.length == 0) {
            vArrayType = vArrayExample;
        } else {
            vArrayType = new Comparable[0];
        }
        v1ArrayType = l.toArray(vArrayType);
    }

    public void addPair(Comparable key, Comparable value) {
        // Storing into the typed one-element arrays throws ArrayStoreException when key or value
        // does not fit the component type, rejecting the pair before the store changes; each slot
        // is then reset to null.
        k1ArrayType[0] = key; // annoying java stuff
        k1ArrayType[0] = null;
        v1ArrayType[0] = value;
        v1ArrayType[0] = null; // permit GC
        Set vSide = (Set) store.get(key);
        if (vSide == null) {
            vSide = new TreeSet();
            store.put(key, vSide);
        }
        vSide.add(value);
    }

    public static class ArrayPair { // a pair of arrays, for get
        public Object[] keys;
        public Object[] values;
    }

    public ArrayPair get(Comparable key) {
        // returns lists of corresponding pairs of mapped keys and values
        SortedMap tm = store.tailMap(key);
        LinkedList foundK = new LinkedList();
        LinkedList foundV = new LinkedList();
        if (tm != null && !tm.isEmpty()) {
            Iterator it = tm.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                Comparable ki = (Comparable) me.getKey();
                if (!key.equals(ki))
                    break; // past all the relevant stuff
                Set vals = (Set) me.getValue();
                Iterator vi = vals.iterator();
                while (vi.hasNext()) {
                    Comparable val = (Comparable) vi.next();
                    foundK.addLast(ki);
                    foundV.addLast(val);
                }
            }
        }
        ArrayPair r = new ArrayPair();
        // With no match the template arrays themselves are returned, so every empty result shares
        // the same zero-length instances.
        if (foundK.isEmpty()) {
            r.keys = kArrayType;
            r.values = vArrayType; // empty arrays
        } else {
            // Converting through the zero-length template allocates a new array of the template's
            // runtime type.
            r.keys = foundK.toArray(kArrayType);
            r.values = foundV.toArray(vArrayType);
        }
        return r;
    }

    public void clear() {
        store.clear();
    }
}
