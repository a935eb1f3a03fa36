/*
 * Holds one method of a class: its signature key, the CBody that contains it, its return type,
 * source line range, modifiers and the invocations it makes. Invocations are recorded twice by
 * addInvoke: a sorted set of callee keys without duplicates, and a list of line-numbered
 * references kept in call order. makeAggressive widens the set with every method of the classes
 * named by the return type and argument types, looked up in a map from class name to CBody. print
 * and getClassNames read only the set, not the ordered list.
 */
package sydadex.reachable;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;

public class CMethodBody implements Serializable { // a method signature in a class

    public final CMethodKey cmethod; // the signature
    public final CBody container; // the containing class
    public final String returnType;
    public final int lineRangeStart; // ...-1 if unavailable
    public final int lineRangeEnd; //  start...-1 if unavailable
    public final boolean isStatic;
    public final boolean isAbstract;
    /**
     * TreeSet ordered by CMethodKey (class name, then signature), so the same callee invoked on
     * several lines is stored once.
     */
    private Set opList; // the list of invocations
    /**
     * Keeps duplicates and insertion order, but only calls whose line number is known.
     */
    private LinkedList orderedOps; // invocations with line numbers

    public static final boolean aggressiveReturn = true; // whether to
    // count all methods of same return type as referenced by each method

    public static final boolean aggressiveSelf = false; // whether to
    // store an invocation for each method

    public CMethodBody(CMethodKey cmethod_, CBody container_, String returnType_,
                       int lineRangeStart_, int lineRangeEnd_, boolean isStatic_, boolean isAbstract_) {
        cmethod = cmethod_;
        container = container_;
        returnType = returnType_;
        lineRangeStart = lineRangeStart_;
        lineRangeEnd = lineRangeEnd_;
        isStatic = isStatic_;
        isAbstract = isAbstract_;
        opList = new TreeSet();
        orderedOps = new LinkedList();
    }

    public CMethodBody() {
        this(null, null, null, -1, -1, false, false);
    }

    /**
     * Ordered by callee key first, then by line, so (12, A.f()) precedes (30, A.f()), which
     * precedes (5, B.g()); equals and hashCode follow the same two fields.
     */
    public static class CMethodRef implements Serializable, Comparable { // (linenum: CMethodKey )
        public final int lnum;
        public final CMethodKey m;

        public CMethodRef(int lnum_, CMethodKey m_) {
            lnum = lnum_;
            m = m_;
        }

        public CMethodRef() {
            this(-1, null);
        }

        public int compareTo(Object o) {
            CMethodRef or = (CMethodRef) o;
            int cmp = m.compareTo(or.m);
            if (cmp != 0) return cmp;
            if (lnum != or.lnum) {
                if (lnum >= or.lnum)
                    return 1;
                else
                    return -1;
            } else
                return 0;
        }

        public int hashCode() {
            return m.hashCode() + 3 * lnum;
        }

        public boolean equals(Object o) {
            return (o instanceof CMethodRef) && (compareTo(o) == 0);
        }

        public String toString() {
            // A negative line prints as the bare key, without the "(n) " prefix.
            if (lnum < 0) return m.toString();
            return "(" + lnum + ") " + m;
        }
    }

    /**
     * A null callee is ignored; lnum -1 records the call in opList only, leaving the ordered list
     * unchanged.
     */
    public void addInvoke(int lnum, CMethodKey cm) { // add a new method invocation; lnum=-1 if unknown
        if (cm != null) {
            opList.add(cm);
            if (lnum >= 0)
                orderedOps.addLast(new CMethodRef(lnum, cm));
        }
    }

    public CMethodKey[] getOps() {
        return (CMethodKey[]) opList.toArray(new CMethodKey[0]);
    }

    public CMethodRef[] getOrderedOps() {
        return (CMethodRef[]) orderedOps.toArray(new CMethodRef[0]);
    }

    /**
     * A null or unknown class name adds nothing; otherwise each method of that class is added with
     * line -1.
     */
    private void invokeAllMethodsFrom(String cName, Map defs) {
        if (cName == null) return;
        CBody rdef = (CBody) defs.get(cName);
        if (rdef == null) return;
        CMethodBody[] m = rdef.methods();
        if (m != null) {
            for (int i = 0; i < m.length; i++) {
                addInvoke(-1, m[i].cmethod);
            }
        }
    }

    /**
     * A method returning "p.A" and taking ("p.B") gains every method of p.A and of p.B as
     * invocations; argTypes is never null because MethodKey substitutes an empty array, but
     * cmethod must be non-null.
     */
    public void makeAggressive(Map defs) { // add all possible
        invokeAllMethodsFrom(returnType, defs);
        for (int j = 0; j < cmethod.method.argTypes.length; j++)
            invokeAllMethodsFrom(cmethod.method.argTypes[j], defs);
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        // Start 10 and end 25 give "[10...25] "; an end of -1 or equal to the start gives "[10] ".
        if (lineRangeStart >= 0) {
            b.append("[");
            b.append(lineRangeStart);
            if (lineRangeEnd > lineRangeStart) {
                b.append("...");
                b.append(lineRangeEnd);
            }
            b.append("] ");
        }
        if (isStatic)
            b.append("static ");
        if (isAbstract)
            b.append("abstract ");
        b.append(returnType);
        b.append(" ");
        b.append(cmethod.toString());
        return b.toString();
    }

    public Element toXML() {
        Element r = new Element("annotatedmethod");
        // The end attribute is written as is, so it may be -1 even when a start is present.
        if (lineRangeStart >= 0) {
            Element lr = new Element("lineRange");
            lr.setAttribute("start", "" + lineRangeStart);
            lr.setAttribute("end", "" + lineRangeEnd);
            r.addContent(lr);
        }
        if (isStatic) {
            Element m = new Element("modifier");
            m.setText("static");
            r.addContent(m);
        }
        if (isAbstract) {
            Element m = new Element("modifier");
            m.setText("abstract");
            r.addContent(m);
        }
        Element rt = new Element("returnType");
        rt.setText(returnType);
        r.addContent(rt);

        r.addContent(cmethod.toXML());
        return r;
    }

    public void print(PrintStream p) { // prints an example to get a feel
        p.println(" " + toString());
        if (!opList.isEmpty()) {
            Iterator it = opList.iterator();
            while (it.hasNext()) {
                CMethodKey meth = (CMethodKey) it.next();
                p.println("  " + meth);
            }
        }
    }

    /**
     * Adds this method's own class and the class of each recorded callee to s.
     */
    void getClassNames(Set s) { // used for printing
        s.add(cmethod.className);
        if (!opList.isEmpty()) {
            Iterator it = opList.iterator();
            while (it.hasNext()) {
                CMethodKey meth = (CMethodKey) it.next();
                s.add(meth.className);
            }
        }
    }
}
