package sydadex.reachable;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jdom.Element;

/**
 * Equality, ordering and hash use className alone, so a sorted set or map of CBody holds one entry
 * per class name.
 */
public class CBody implements Comparable, Serializable { // a class

    public final String className; // the complete name of the class
    public final String parent; // the direct parent of the class
    public final boolean isInterface; // true if this corresponds to an interface
    public final boolean isAbstract; // true if an abstract class
    public final String fName; // the full source file name (if known; may be null)
    public final String sfName; // the source file name from SourceFile constant (if known; may be null)
    /**
     * supers and subs hold names only, and a name need not have a CBody in the class map.
     */
    private Set supers; // all the superclasses
    private Set subs; // all the subclasses
    private Map methods;

    public CBody(String cName, String pName, boolean isIf, boolean isAbs, String fName_, String sfName_) {
        className = cName;
        parent = pName;
        isInterface = isIf;
        isAbstract = isAbs;
        fName = fName_;
        sfName = sfName_;
        supers = new TreeSet();
        subs = new TreeSet();
        methods = new TreeMap();
        // The direct parent also counts as a super, so derivedFrom(parent) is true from
        // construction on.
        if (parent != null) addSuper(parent);
    }

    public CBody() {
        this(null, null, false, false, null, null);
    }

    public boolean addSuper(String cName) { // returns true if new sup
        if (cName != null)
            return supers.add(cName);
        else
            return false;
    }

    public boolean addSub(String cName) { // returns true if new sub
        if (cName != null)
            return subs.add(cName);
        else
            return false;
    }

    /**
     * Methods are keyed by signature without the class name, so a second body with the same name
     * and argument types replaces the first.
     */
    public void addMethod(CMethodBody m) {
        if (m != null)
            methods.put(m.cmethod.method, m);
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        if (fName != null && fName.length() > 0)
            b.append("fname:\"" + fName + "\" ");
        if (sfName != null && sfName.length() > 0)
            b.append("sfname: \"" + sfName + "\" ");
        if (isInterface)
            b.append("interface ");
        if (isAbstract)
            b.append("abstract ");
        b.append(className);
        return b.toString();
    }

    public Element toXML() {
        Element r = new Element("class");
        if (fName != null && fName.length() > 0) {
            Element fn = new Element("fileName");
            fn.setText(fName);
            r.addContent(fn);
        }
        if (sfName != null && sfName.length() > 0) {
            Element fn = new Element("sourceFileName");
            fn.setText(sfName);
            r.addContent(fn);
        }
        if (isInterface) {
            Element m = new Element("interface");
            m.setText("abstract");
            r.addContent(m);
        } else if (isAbstract) {
            Element m = new Element("modifier");
            m.setText("abstract");
            r.addContent(m);
        }
        Element cn = new Element("className");
        cn.setText(className);
        r.addContent(cn);
        return r;
    }

    public void print(PrintStream p) {
        p.println(className);
        if (!supers.isEmpty()) {
            p.println("supers:");
            Iterator it = supers.iterator();
            while (it.hasNext()) {
                String sup = (String) it.next();
                p.println(" " + sup);
            }
        }
        p.println("fName: " + fName);
        p.println("sfName: " + sfName);
        if (!methods.isEmpty()) {
            p.println("methods:");
            Iterator it = methods.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                CMethodBody val = (CMethodBody) me.getValue();
                val.print(p);
            }
        }
        p.println();
    }

    void getClassNames(Set s) { // used for printing
        s.add(className);
        if (!supers.isEmpty()) s.addAll(supers);
        if (!methods.isEmpty()) {
            Iterator it = methods.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                CMethodBody val = (CMethodBody) me.getValue();
                val.getClassNames(s);
            }
        }
    }

    public boolean derivedFrom(String cName) { // use this to implement instanceof
        return supers.contains(cName);
    }

    /**
     * Follows parent links through cl and stops after the first parent name with no entry in cl;
     * that name is still listed. If C extends B extends A and A is absent from cl, this gives [B,
     * A].
     */
    public String[] parents(Map cl) { // returns the list of inheritance ancestors
        LinkedList l = new LinkedList();
        CBody t = this;
        while (t != null && t.parent != null) {
            l.add(t.parent);
            t = (CBody) cl.get(t.parent);
        }
        return (String[]) l.toArray(new String[0]);
    }

    public String[] supers() {
        return (String[]) supers.toArray(new String[0]);
    } // returns the list of supers

    public String[] subs() {
        return (String[]) subs.toArray(new String[0]);
    } // returns the list of subs

    public CMethodBody[] methods() {
        return (CMethodBody[]) methods.values().toArray(new CMethodBody[0]);
    } // returns the list of methods

    public CMethodBody lookupMethod(MethodKey k) { // returns null if not there
        return (CMethodBody) methods.get(k);
    }

    public void makeAggressive(Map defs) { // adds all potential invocations
        CMethodBody[] l = methods();
        if (l != null) {
            for (int i = 0; i < l.length; i++) {
                l[i].makeAggressive(defs);
            }
        }
    }

    /**
     * True only if every constructor takes no arguments and every other method, class initializers
     * aside, is static and not abstract. A class with no methods gives false.
     */
    public boolean isProbableFactory() { // could this class be a factory for singletons
        if (methods.isEmpty()) return false;
        Iterator it = methods.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            CMethodBody val = (CMethodBody) me.getValue();
            if (val.cmethod.method.isConstructor()) { // potential singleton constructor methods
                if (val.cmethod.method.argTypes != null && val.cmethod.method.argTypes.length > 0) {
                    return false;
                }
            } else if (val.cmethod.method.isClassInit()) { // ok
                continue;
            } else if (!val.isStatic) {
                return false;
            } else if (val.isAbstract) {
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object o) {
        return (o instanceof CBody) && (compareTo(o) == 0);
    }

    public int compareTo(Object o) {
        return className.compareTo(((CBody) o).className);
    }

    public int hashCode() {
        return className.hashCode();
    }

    /**
     * False when this class has no body with cb's signature; otherwise the signature's own class
     * relation decides.
     */
    public boolean canBeReferer(Map cList, CMethodKey cb) { // is cb possibly a method of bodies of this
        if (cb == null) return false;
        CMethodBody cm = lookupMethod(cb.method);
        if (cm == null) return false; // no such method here
        return cm.cmethod.canBeReferer(cList, cb);
    }

    /**
     * When sfName is missing or equals fName, the name comes from fName alone. Otherwise the base
     * name of sfName, without directory and ".java", replaces the last dotted part of fName. For
     * example, fName "p.q.Foo" with sfName ".../Bar.java" gives "p.q.Bar" if stripDollar leaves
     * "Bar" unchanged. A null or undotted fName gives the base name alone.
     */
    public String containingClass() { // the class that contains this
        if (sfName == null || sfName.length() <= 0 || sfName.equals(fName))
            return ReadClasses.stripDollar(fName);
        // we distrust FName if our SourceFile differs from it
        String r = ReadClasses.fuckFuckingSlashes(sfName);
        int j = r.lastIndexOf('/');
        if (j >= 0)
            r = r.substring(j + 1, r.length());
        int k = r.lastIndexOf(".java");
        if (k >= 0)
            r = r.substring(0, k);
        r = ReadClasses.stripDollar(r);
        // If nothing usable is left, fall back to fName as in the first case.
        if (r == null || r.length() <= 0 || r.equals(fName))
            return ReadClasses.stripDollar(fName); // can't do any better
        String l = fName;
        int i = (l != null) ? l.lastIndexOf('.') : -1;
        if (i >= 0)
            l = l.substring(0, i);
        else
            l = null; // no fName, or a class with no package: the base name alone is the answer
        if (l != null && l.length() > 0)
            return l + "." + r;
        else
            return (r);
    }

    /**
     * Two passes over the class map. The first repeats until no set grows, so for any two classes
     * in cl, X lists Y as a super exactly when Y lists X as a sub. Names outside cl are skipped.
     * It only mirrors existing links and adds no ancestor that neither side already lists.
     */
    public static void addAllRelns(Map cl) { // add in subs etc. to new ref
        if (cl == null || cl.isEmpty()) return;
        // first add in any additional implicit supers and subs
        boolean delta = true;
        while (delta) {
            // delta is set only when a set actually grew. Sets only grow and are bounded by the
            // names present, so the loop ends.
            delta = false;
            Iterator it = cl.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                CBody ci = (CBody) me.getValue();
                String[] sups = ci.supers();
                if (sups != null) {
                    for (int i = 0; i < sups.length; i++) {
                        CBody co = (CBody) cl.get(sups[i]);
                        if (co != null && co.addSub(ci.className)) {
                            delta = true;
                        }
                    }
                }
                String[] subl = ci.subs();
                if (subl != null) {
                    for (int i = 0; i < subl.length; i++) {
                        CBody co = (CBody) cl.get(subl[i]);
                        if (co != null && co.addSuper(ci.className)) {
                            delta = true;
                        }
                    }
                }
            }
        }
        // now create the dummy methods
        Iterator it = cl.entrySet().iterator();
        // Second pass: each method that a listed super has and this class lacks gets a placeholder
        // body on the subclass, with line range -1 and marked abstract, so a signature lookup on
        // the subclass finds it.
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            CBody ci = (CBody) me.getValue();
            String[] sups = ci.supers();
            if (sups == null) continue; // nothing interesting
            for (int i = 0; i < sups.length; i++) {
                CBody co = (CBody) cl.get(sups[i]);
                if (co == null) continue; // weird
                CMethodBody[] meths = co.methods();
                if (meths != null) {
                    for (int mi = 0; mi < meths.length; mi++) {
                        // Once copied, a signature counts as found. When several supers share one,
                        // the first super in sorted name order supplies the return type and static
                        // flag.
                        CMethodBody found = ci.lookupMethod(meths[mi].cmethod.method);
                        if (found == null) {
                            CMethodKey declm = new CMethodKey(ci.className, meths[mi].cmethod.method);
                            CMethodBody decb = new CMethodBody(declm, ci, meths[mi].returnType, -1, -1, meths[mi].isStatic, true);
                            ci.addMethod(decb);
                        }
                    }
                }
            }
        }
    }

}
