package sydadex.reachable;

import java.io.Serializable;
import java.util.Map;

import org.jdom.Element;

/**
 * Identifies a method by class name plus signature; equality, order and hash use both.
 */
public class CMethodKey implements Serializable, Comparable { // a method signature in a class

    public final String className; // the name of the class
    public final MethodKey method;

    public CMethodKey(String className_, MethodKey method_) {
        className = className_;
        method = method_;
    }

    public CMethodKey() {
        this(null, null);
    }

    public int compareTo(Object o) {
        CMethodKey ok = (CMethodKey) o;
        int cmp = className.compareTo(ok.className);
        if (cmp != 0) return cmp;
        return method.compareTo(ok.method);
    }

    public int hashCode() {
        return className.hashCode() + 3 * method.hashCode();
    }

    public boolean equals(Object o) {
        return (o instanceof CMethodKey) && (compareTo(o) == 0);
    }

    /**
     * True when both have the same signature and one class is reached from the other by walking up
     * parent links while the method there is missing, abstract or declared in an interface. The
     * walk stops at the first class with a concrete body, since that body hides any higher one. It
     * also stops at a class that names itself as parent.
     */
    public boolean canBeReferer(Map cList, CMethodKey cb) {
        // is cb possibly actually the intended method
        // this method is the 'originally intended' method signature
        if (cb == null) return false;
        if (!cb.method.equals(method)) return false; // no match on the method

        if (cb.className.equals(className)) {
            return true;
        }
            // cList is a map of className => CBody
            // we check if there is any overlap between inheritance of implementations
            // we traverse the affected conditions
        for (CBody pBod = (CBody) cList.get(cb.className); pBod != null; pBod = (CBody) cList.get(pBod.parent)) {
            if (pBod.className.equals(className))
                return true;
            if (pBod.parent == null) break;
            if (pBod.parent.equals(pBod.className)) break;
            CMethodBody pMeth = pBod.lookupMethod(cb.method);
            if (pMeth == null || pMeth.isAbstract || pBod.isInterface) continue; // only if abstract
            break;
        }
        // Same walk in the other direction, starting from this key's class.
        for (CBody pBod = (CBody) cList.get(className); pBod != null; pBod = (CBody) cList.get(pBod.parent)) {
            if (pBod.className.equals(cb.className))
                return true;
            if (pBod.parent == null) break;
            if (pBod.parent.equals(pBod.className)) break;
            CMethodBody pMeth = pBod.lookupMethod(cb.method);
            if (pMeth == null || pMeth.isAbstract || pBod.isInterface) continue; // only if abstract
            break;
        }
        // if neither traversal reached the other class, then we have failed
        return false;
    }

    public String toString() {
        return className + "." + method.toString();
    }

    public Element toXML() {
        Element r = new Element("method");
        Element cn = new Element("className");
        cn.setText(className);
        r.addContent(cn);
        r.addContent(method.toXML());
        return r;
    }

}
