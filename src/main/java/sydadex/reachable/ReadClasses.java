/*
 * Loads compiled classes through the BCEL repository and turns each into a CBody holding its
 * supertypes and one CMethodBody per method. For classes outside the java. packages, each method
 * body also records every method call and field access it makes, tagged with a source line number.
 * lookupClasses drives this as a worklist: it turns file-like names into dotted class names, loads
 * each class once, can follow the names a loaded CBody reports, and finally calls makeAggressive
 * on java. classes with the full result map. main loads the class names given on the command line
 * and prints each result.
 */
package sydadex.reachable;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LineNumber;
import org.apache.bcel.classfile.LineNumberTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldInstruction;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

public final class ReadClasses {

    private ReadClasses() {
    }

    /**
     * Returns an empty array rather than null for null or empty input, so method keys built from
     * it always carry a non-null argument list.
     */
    private static String[] tlistToStringL(Type[] types) {
        if ((types != null) && (types.length > 0)) {
            String[] r = new String[types.length];
            for (int i = 0; i < types.length; i++) {
                r[i] = types[i].toString();
            }
            return r;
        }
        return (new String[0]);
    }

    /**
     * The line range is the smallest and largest entry in the line number table, not the first and
     * last; for entries 14, 12, 17 it gives min 12 and max 17. Both stay -1 when the method has no
     * table, as with abstract or native methods.
     */
    private static CMethodBody makeBody(String className, CBody container, Method m) {
        String methodName = m.getName();
        Type[] mArgTypes = m.getArgumentTypes();
        Type returnType = m.getReturnType();
        String[] args = tlistToStringL(mArgTypes);
        int min = -1;
        int max = -1;
        LineNumberTable lt = m.getLineNumberTable();
        if (lt != null) {
            LineNumber[] ln = lt.getLineNumberTable();
            if ((ln != null) && (ln.length > 0)) {
                min = ln[0].getLineNumber();
                max = min;
                for (int i = 1; i < ln.length; i++) {
                    int v = ln[i].getLineNumber();
                    if (v > max)
                        max = v;
                    else if (v < min) min = v;
                }
            }
        }
        return (new CMethodBody(new CMethodKey(className, new MethodKey(methodName, args)), container, returnType.toString(), min, max, m.isStatic(), m.isAbstract()));
    }

    /**
     * The key names the class the constant pool entry refers to, which for an inherited method may
     * differ from the class that declares it.
     */
    private static CMethodKey makeKey(InvokeInstruction iinst, ConstantPoolGen cp) {
        String iClassName = iinst.getClassName(cp);
        String iMethodName = iinst.getMethodName(cp);
        Type[] argTypes = iinst.getArgumentTypes(cp);
        String args[] = tlistToStringL(argTypes);
        return (new CMethodKey(iClassName, new MethodKey(iMethodName, args)));
    }

    /**
     * Field reads and writes are stored as method-like keys whose name is
     * MethodKey.fieldReferenceCode and whose single argument is the field's type, so they can
     * share the same invoke records as calls.
     */
    private static CMethodKey makeKey(FieldInstruction finst, ConstantPoolGen cp) {
        String iClassName = finst.getClassName(cp);
        Type fType = finst.getFieldType(cp);
        String[] args = new String[1];
        args[0] = fType.toString();
        return (new CMethodKey(iClassName, new MethodKey(MethodKey.fieldReferenceCode, args)));
    }

    /**
     * Turns every backslash into a forward slash; null and empty strings come back unchanged.
     */
    public static String fuckFuckingSlashes(String s) {
        if ((s != null) && (s.length() > 0)) {
            return (s.replace('\\', '/'));
        }
        return (s);
    }

    /**
     * Only the java. prefix counts, so javax. and other platform packages are treated like
     * application classes.
     */
    public static boolean isFundementalClass(String className) {
        return (className.startsWith("java."));
    }

    // map a byte code instruction number to a line number
    private static int mapNumber(SortedMap lmap, int pc) {
        // A missing or empty map means the method had no line table, so every instruction maps to
        // -1.
        if ((lmap == null) || lmap.isEmpty()) {
            return -1;
        }
        // An exact hit means the instruction starts a new line entry.
        Integer key = new Integer(pc);
        Integer matchVal = (Integer) lmap.get(key);
        if (matchVal != null) {
            return (matchVal);
        }
        SortedMap hm = lmap.headMap(key);
        if ((hm != null) && (!hm.isEmpty())) {
            Integer matchKey = (Integer) hm.lastKey();
            matchVal = (Integer) lmap.get(matchKey);
            return (matchVal);
        }
        return -1;
    }

    public static CBody lookupClass(String className) {
        JavaClass clazz = Repository.lookupClass(className);
        if (clazz == null) {
            return null;
        }
        // Replaces the requested name with the name stored in the loaded class, which becomes the
        // CBody's key.
        className = clazz.getClassName();
        CBody r = new CBody(className, clazz.getSuperclassName(), clazz.isInterface(), clazz.isAbstract(), clazz.getFileName(), clazz.getSourceFileName());
        Method[] methods = clazz.getMethods();
        ConstantPoolGen cp = new ConstantPoolGen(clazz.getConstantPool());
        // The supertype list gets the class's own interfaces, then for each superclass its
        // interfaces and its own name.
        String[] interfaces = clazz.getInterfaceNames();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                r.addSuper(interfaces[i]);
            }
        }
        JavaClass[] supers = clazz.getSuperClasses();
        if (supers != null) {
            for (int i = 0; i < supers.length; i++) {
                String[] ints = supers[i].getInterfaceNames();
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        r.addSuper(ints[j]);
                    }
                }
                r.addSuper(supers[i].getClassName());
            }
        }
        for (int i = 0; i < methods.length; i++) {
            CMethodBody meth = makeBody(className, r, methods[i]);
            // Classes in java. get method bodies and line ranges but no call or field records.
            if (isFundementalClass(className) == false) {
                LineNumberTable lt = methods[i].getLineNumberTable();
                // Maps each line entry's start pc to its source line, sorted by pc so mapNumber
                // can search backward from any instruction.
                SortedMap lmap = new TreeMap();
                if (lt != null) {
                    LineNumber[] ln = lt.getLineNumberTable();
                    for (int j = 0; j < ln.length; j++) {
                        if (ln[j] != null) {
                            lmap.put(new Integer(ln[j].getStartPC()), new Integer(ln[j].getLineNumber()));
                        }
                    }
                }
                MethodGen mg = new MethodGen(methods[i], className, cp);
                InstructionHandle[] ih = null;
                InstructionList il = mg.getInstructionList();
                if (il != null) {
                    // setPositions fills in byte offsets so getPosition matches the start pcs in
                    // the line table; without it the positions could not be mapped to lines.
                    il.setPositions();
                    ih = il.getInstructionHandles();
                }
                if ((ih != null) && (ih.length > 0)) {
                    for (int j = 0; j < ih.length; j++) {
                        if (ih[j] != null) {
                            Instruction inst = ih[j].getInstruction();
                            int pc = ih[j].getPosition();
                            if (inst != null) {
                                int lnum = mapNumber(lmap, pc);
                                CMethodKey imeth = null;
                                // Only invoke and field instructions are recorded; all other
                                // instructions are skipped.
                                if (inst instanceof InvokeInstruction) {
                                    InvokeInstruction iinst = (InvokeInstruction) inst;
                                    imeth = makeKey(iinst, cp);
                                } else if (inst instanceof FieldInstruction) {
                                    FieldInstruction finst = (FieldInstruction) inst;
                                    imeth = makeKey(finst, cp);
                                }
                                if (imeth != null) {
                                    meth.addInvoke(lnum, imeth);
                                }
                            }
                        }
                    }
                }
            }
            r.addMethod(meth);
        }
        return (r);
    }

    /**
     * Keeps the part before the first '$', so "Outer$Inner" gives "Outer". A name that starts with
     * '$', or is null or empty, gives null.
     */
    public static String stripDollar(String s) {
        if ((s != null) && (s.length() > 0)) {
            int i = s.indexOf('$');
            if (i == 0) {
                return null;
            } else if (i >= 0) {
                s = s.substring(0, i);
            }
            if ((s != null) && (s.length() > 0)) {
                return s;
            }
            return null;
        }
        return null;
    }

    private final static String[] endings = {".java", ".class"};
    private final static char[] seps = {'/', '\\'};

    /**
     * With prefix "classes/", initial "com" and s " out/classes/com/x/B.class ", trimming and
     * cutting after the prefix gives "com/x/B.class", dropping the ending gives "com/x/B", and
     * replacing separators gives "com.x.B". Null comes back when the input is blank or when
     * initial is given but absent.
     */
    public static String getClassName(String prefix, String initial, String s) {
        if ((s != null) && (s.length() > 0)) {
            s = s.trim();
            if ((s != null) && (s.length() > 0)) {
                if ((prefix != null) && (prefix.length() > 0)) {
                    // Only the first occurrence of the prefix is used, and any text before it is
                    // dropped too.
                    int i = s.indexOf(prefix);
                    if (i >= 0) {
                        s = s.substring(i + prefix.length(), s.length());
                    }
                }
                if ((s != null) && (s.length() > 0)) {
                    for (int j = 0; j < endings.length; j++) {
                        if (s.endsWith(endings[j])) {
                            s = s.substring(0, s.length() - endings[j].length());
                        }
                    }
                    for (int j = 0; j < seps.length; j++) {
                        s = s.replace(seps[j], '.');
                    }
                    if ((initial != null) && (initial.length() > 0)) {
                        // Anything before the first occurrence of initial is cut off; if initial
                        // does not appear, the name is rejected.
                        int i = s.indexOf(initial);
                        if (i < 0) {
                            return null;
                        }
                        if (i > 0) {
                            s = s.substring(i, s.length());
                        }
                    }
                    return s;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns a TreeMap from class name to CBody, sorted by name. When nameSet is given, names are
     * kept only if their form without '$' is in it, so inner classes pass when their outer class
     * is allowed.
     */
    public static Map lookupClasses(String prefix, String initial, String[] classNames, boolean traceup, Set nameSet) {
        Fifo pending = new Fifo(true);
        if (classNames != null) {
            for (int i = 0; i < classNames.length; i++) {
                String cNameI = getClassName(prefix, initial, classNames[i]);
                // A null name passes this test but is then dropped by the next check.
                if (nameSet == null || cNameI == null || nameSet.contains(stripDollar(cNameI))) { // only add if corresponds to allowable class name
                    if (cNameI != null) {
                        pending.addLast(cNameI);
                    }
                }
            }
        }
        Map r = new TreeMap();
        Set saw = new TreeSet();
        while (pending.isEmpty() == false) {
            String className = (String) pending.removeFirst();
            // The saw set stops a class from being loaded twice, so cycles among the followed
            // names still end.
            if ((className != null) && (saw.contains(className) == false)) {
                saw.add(className);
                CBody bi = lookupClass(className);
                if (bi != null) {
                    r.put(bi.className, bi);
                    // Follows the names the CBody reports only when traceup is set; they go to the
                    // back of the queue, so the search is breadth first.
                    if (traceup) {
                        Set names = new TreeSet();
                        bi.getClassNames(names);
                        if (names.isEmpty() == false) {
                            for (Iterator it = names.iterator(); it.hasNext(); ) {
                                String ni = (String) it.next();
                                boolean wantIt = true; // we want it unless we have a name set and it is not in it
                                if (nameSet != null) {
                                    // These names are already class names, so no prefix is
                                    // stripped; initial still has to appear in them.
                                    String cNameI = getClassName(null, initial, ni); // prefix already stripped off
                                    if (cNameI == null) {
                                        wantIt = false;
                                    } else if (nameSet.contains(stripDollar(cNameI)) == false) {
                                        wantIt = false;
                                    }
                                }
                                if (wantIt) {
                                    pending.addLast(ni);
                                }
                            }
                        }
                    }
                } else {
                    // A class that cannot be loaded is reported and skipped; the walk goes on with
                    // the rest of the queue.
                    System.out.println("WARNING: could not load \"" + className + "\"");
                }
            }
        }
        // makeAggressive runs only after the walk ends, so each java. class sees every class that
        // was loaded.
        if (r.isEmpty() == false) {
            for (Iterator it = r.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry me = (Map.Entry) it.next();
                CBody ci = (CBody) me.getValue();
                if (isFundementalClass(ci.className)) {
                    ci.makeAggressive(r);
                }
            }
        }
        return (r);
    }

    public static void main(String[] args) {
        AnnotateFile.printLicense();
        // Command-line arguments are used as class names with no prefix, initial or name-set
        // filtering, and supertypes are not followed.
        Map c = lookupClasses(null, null, args, false, null);
        if ((c != null) && (c.isEmpty() == false)) {
            for (Iterator it = c.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry me = (Map.Entry) it.next();
                CBody ci = (CBody) me.getValue();
                System.out.println("container: " + ci.containingClass());
                ci.print(System.out);
            }
        }
    }

}
