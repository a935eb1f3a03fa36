package sydadex.reachable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The rules that the three programs rest on, on classes built by hand.
 */
public class RulesTest {
    /**
     * One shared empty array serves as both an empty argument list and an empty method list.
     */
    private static final String[] noArgs = new String[0];

    private static CMethodKey key(String className, String name) {
        return new CMethodKey(className, new MethodKey(name, noArgs));
    }

    /** Adds a class to the map, with one concrete no-argument method of each given name. */
    private static CBody put(Map cl, String name, String parent, String[] methods) {
        CBody c = new CBody(name, parent, false, false, name, null);
        for (int i = 0; i < methods.length; i++)
            c.addMethod(new CMethodBody(key(name, methods[i]), c, "void", 1, 2, false, false));
        cl.put(name, c);
        return c;
    }

    @Test
    public void multiMapsKeepEachPairOnceSortedAndFindItFromEitherSide() {
        // The empty String arrays fix the types of the stored and returned arrays, so a non-String
        // key fails with ArrayStoreException.
        MultiMap m = new MultiMap(new String[0], new String[0]);
        m.addPair("b", "2");
        m.addPair("b", "1");
        // Adding the same pair twice stores it only once.
        m.addPair("b", "1");
        m.addPair("a", "9");
        MultiMap.ArrayPair p = m.get("b");
        assertArrayEquals(new String[] {"b", "b"}, p.keys);
        // Values come back sorted: "1" comes before "2" even though it was added later.
        assertArrayEquals(new String[] {"1", "2"}, p.values);
        // A missing key gives empty arrays, not null.
        assertEquals(0, m.get("c").keys.length);
        try {
            m.addPair(new Integer(1), "x");
            assertTrue("a key of the wrong type was stored", false);
        } catch (ArrayStoreException e) {
            // A failed add leaves lookups working and still empty.
            assertEquals(0, m.get("c").values.length);
        }
        TwoWayMultiMap t = new TwoWayMultiMap(new String[0], new String[0]);
        t.addPair("l", "r");
        assertArrayEquals(new String[] {"r"}, t.getLeftToRight("l").values);
        assertArrayEquals(new String[] {"l"}, t.getRightToLeft("r").values);
        // "r" is only on the right side, so looking it up from the left finds nothing.
        assertEquals(0, t.getLeftToRight("r").keys.length);
    }

    @Test
    public void methodKeysOrderByNameThenArgumentCountThenTypes() {
        MethodKey[] keys = {new MethodKey("n", null), new MethodKey("m", new String[] {"int", "int"}),
            new MethodKey("m", new String[] {"long"}), new MethodKey("m", new String[] {"int"})};
        Arrays.sort(keys);
        // Keys sort by name first (m before n), then by argument count (one before two), then by
        // types (int before long); a null argument list prints as "()".
        assertEquals("[m(int), m(long), m(int,int), n()]", Arrays.asList(keys).toString());
        assertTrue(new MethodKey("m", null).equals(new MethodKey("m", noArgs)));
        MethodKey field = new MethodKey();
        assertTrue(field.isFieldReference() && !field.isConstructor() && !field.isClassInit());
        assertTrue(field.compareTo(keys[0]) < 0);
        // The field key hashes like a key with an empty name and no arguments.
        assertEquals(new MethodKey("", null).hashCode(), field.hashCode());
    }

    @Test
    public void classNamesComeFromPathsAndOuterClasses() {
        // The part after the "src/" prefix becomes a dotted name without its extension, so the
        // leading "x/" is dropped.
        assertEquals("a.b.C", ReadClasses.getClassName("src/", null, "x/src/a/b/C.java"));
        // Backslash paths work too, and the name starts at the initial "b." rather than right
        // after the prefix.
        assertEquals("b.C$D", ReadClasses.getClassName("classes\\", "b.", "classes\\a\\b\\C$D.class"));
        // When the initial "zz" is not in the path, the result is null.
        assertNull(ReadClasses.getClassName(null, "zz", "a/b/C.class"));
        // Cutting at the first $ drops every nested level.
        assertEquals("a.Outer", ReadClasses.stripDollar("a.Outer$Inner$Deeper"));
        // Nothing comes before the $, so the result is null.
        assertNull(ReadClasses.stripDollar("$x"));
        assertNull(ReadClasses.stripDollar(null));
    }

    @Test
    public void aNestedClassIsContainedByTheClassOfItsSourceFile() {
        // With no package, the source file name without ".java" gives "Hello".
        assertEquals("Hello", new CBody("Hello$Inner", null, false, false, "Hello$Inner", "Hello.java").containingClass());
        // The package is kept, and the source file's base name replaces the class part.
        assertEquals("p.q.Foo", new CBody("p.q.Foo$Inner", null, false, false, "p.q.Foo$Inner", "Foo.java").containingClass());
        // With no source file, the name is stripped at the first $ instead.
        assertEquals("p.q.Foo", new CBody("p.q.Foo$Inner", null, false, false, "p.q.Foo$Inner", null).containingClass());
        assertEquals("Foo", new CBody("p.q.Foo$Inner", null, false, false, null, "Foo.java").containingClass());
    }

    @Test
    public void aRefererIsFoundUpTheParentsUntilAConcreteBodyHidesIt() {
        Map cl = new TreeMap();
        put(cl, "P", null, new String[] {"m"});
        put(cl, "Q", "P", new String[] {"m"});
        // R defines no m of its own, so it sits between Q's m and S's m.
        CBody r = put(cl, "R", "Q", noArgs);
        put(cl, "S", "R", new String[] {"m"});
        // R inherits Q's concrete m, so each can refer to the other.
        assertTrue(key("Q", "m").canBeReferer(cl, key("R", "m")));
        assertTrue(key("R", "m").canBeReferer(cl, key("Q", "m")));
        // Q's own m hides P's m from R.
        assertFalse(key("P", "m").canBeReferer(cl, key("R", "m")));
        // S overrides m, so R.m cannot refer to S.m.
        assertFalse(key("R", "m").canBeReferer(cl, key("S", "m")));
        assertFalse(key("Q", "m").canBeReferer(cl, key("R", "n")));
        assertFalse(r.canBeReferer(cl, key("Q", "m")));
    }

    @Test
    public void addAllRelnsMirrorsSupersAndCopiesInheritedMethods() {
        Map cl = new TreeMap();
        CBody a = put(cl, "A", null, new String[] {"m"});
        CBody b = put(cl, "B", "A", noArgs);
        // This fills each parent's subclass list and gives B a copy of A's m.
        CBody.addAllRelns(cl);
        assertArrayEquals(new String[] {"B"}, a.subs());
        CMethodBody copy = b.lookupMethod(new MethodKey("m", null));
        assertEquals("B.m()", copy.cmethod.toString());
        assertTrue(copy.isAbstract);
        // The inherited copy counts as abstract and has a start line of -1, since B has no code
        // for m.
        assertEquals(-1, copy.lineRangeStart);
    }

    @Test
    public void makeAggressiveCallsEveryMethodOfTheReturnAndArgumentTypes() {
        Map cl = new TreeMap();
        put(cl, "java.lang.R", null, new String[] {"r"});
        put(cl, "java.lang.A", null, new String[] {"a", "b"});
        // T.get takes an A and an int and returns an R; neither int nor T is in the class map.
        CMethodKey k = new CMethodKey("java.lang.T", new MethodKey("get", new String[] {"java.lang.A", "int"}));
        CMethodBody m = new CMethodBody(k, null, "java.lang.R", -1, -1, false, false);
        m.makeAggressive(cl);
        // Every method of the argument type A and the return type R becomes an op, and int adds
        // nothing.
        assertEquals("[java.lang.A.a(), java.lang.A.b(), java.lang.R.r()]", Arrays.asList(m.getOps()).toString());
        assertEquals(0, m.getOrderedOps().length);
    }
}
