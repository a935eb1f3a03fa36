/*
 * Method signature made of a name and argument type names, used as the key of a class's method map
 * and inside CMethodKey. Ordering compares the name, then the argument count, then each argument
 * in turn; equals is defined through that ordering and hashCode mixes the same fields. Reserved
 * names mark constructors and class initializers, and an empty name marks a field reference.
 */
package sydadex.reachable;

import java.io.Serializable;

import org.jdom.Element;

public class MethodKey implements Serializable, Comparable { // the signature of an method
    // should be immutable (well actually not)

    public static final String constructorCode = "<init>";
    public static final String classInitCode = "<clinit>";
    public static final String fieldReferenceCode = "";

    public final String name; // the name of the method
    public final String[] argTypes; // the list of arg types

    public MethodKey(String name_, String[] argTypes_) {
        name = name_;
        // The array is copied, so later changes to the caller's array leave the key alone; null or
        // empty becomes an empty array, which lets the other methods read argTypes.length without
        // a null check.
        if (argTypes_ != null && argTypes_.length > 0) {
            argTypes = new String[argTypes_.length];
            for (int i = 0; i < argTypes_.length; i++)
                argTypes[i] = argTypes_[i];
        } else
            argTypes = new String[0];
    }

    /**
     * The default key has an empty name, so isFieldReference is true for it.
     */
    public MethodKey() {
        this(fieldReferenceCode, null);
    }

    public int compareTo(Object o) {
        MethodKey ok = (MethodKey) o;
        int cmp = name.compareTo(ok.name);
        if (cmp != 0) return cmp;
        // A shorter argument list always sorts first, whatever its contents: "f(String)" comes
        // before "f(int,int)".
        if (argTypes.length != ok.argTypes.length) {
            if (argTypes.length >= ok.argTypes.length) {
                return 1;
            } else {
                return -1;
            }
        }
        for (int i = 0; i < argTypes.length; i++) {
            cmp = argTypes[i].compareTo(ok.argTypes[i]);
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    public int hashCode() {
        int r = name.hashCode();
        for (int i = 0; i < argTypes.length; i++) {
            // For two arguments a0 and a1 this gives 2*(name + a0) + a1, using string hash codes;
            // overflow wraps silently.
            r = (i + 1) * r + argTypes[i].hashCode();
        }
        return r;
    }

    public boolean equals(Object o) {
        return (o instanceof MethodKey) && (compareTo(o) == 0);
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append(name);
        b.append("(");
        for (int i = 0; i < argTypes.length; i++) {
            if (i > 0)
                b.append(",");
            b.append(argTypes[i]);
        }
        b.append(")");
        return b.toString();
    }

    public Element toXML() {
        Element r = new Element("signature");
        Element mn = new Element("methodName");
        mn.setText(name);
        r.addContent(mn);
        if (argTypes != null) {
            for (int i = 0; i < argTypes.length; i++) {
                Element a = new Element("argType");
                a.setText(argTypes[i]);
                r.addContent(a);
            }
        }
        return r;
    }

    public boolean isConstructor() {
        // endsWith also matches a qualified name such as "Foo.<init>".
        return name.endsWith(constructorCode);
    }

    public boolean isDefaultConstructor() {
        if (!isConstructor())
            return false; // can't be
        else
            return argTypes == null || argTypes.length <= 0;
    }

    public boolean isClassInit() { // is this a class initializer
        return name.endsWith(classInitCode);
    }

    public boolean isFieldReference() { // is this really a field reference
        return name == null || name.length() <= 0;
    }
}
