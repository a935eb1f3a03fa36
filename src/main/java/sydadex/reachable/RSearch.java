/*
 * Computes which classes and methods of a loaded class universe can be reached statically from
 * chosen entry points, and writes the gaps as an XML report. stdEntryPoints picks main methods and
 * JUnit test methods as entry points, and doSearch runs one search per entry point and merges the
 * results. Each search is done by the private constructor, which runs passes until no new class
 * gets initialized or instantiated. The fields initted, newed, instantiatedSubs and called are
 * shared across these steps, and report reads them afterwards. main ties this together: it reads
 * the class list, searches from main and from tests, and writes one report section per search.
 */
package sydadex.reachable;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.ProcessingInstruction;
import org.jdom.output.XMLOutputter;

// details: at the end of each pass we calculate the total number of new classes newed or initialized,
// if zero, there's no point doing another pass.

// a quick and dirty static analysis to determine statically reachable methods, the following is enough:
//
// do
//   for m in pending
//     if m.class not new-ed and is pending for init, init it 
//     add m to called members
//     if this is a normal class flavor
//       add ops called in body of method m to pending
//     end if
//   end for 
//   pending = new pending composed of 
//      added new to init methods, this includes the abstracts that can be called.
// until no more methods cant be reached
//
public class RSearch
{
   /**
    * Ancestor name given to derivedFrom; only subclasses of it yield test-method entry points.
    */
   public static final String junitTestCase = "junit.framework.TestCase";
   /**
    * Ancestor name used by report to explain why a default constructor may be left uncalled.
    */
   public static final String serializable = "java.io.Serializable";
   /**
    * Key looked up in each class for a main method taking one String[] argument.
    */
   public static final MethodKey mainKey = new MethodKey("main", new String[] {"java.lang.String[]"});
      
   // ------------------
   // static methods
   
   public static CMethodKey[] stdEntryPoints(boolean useMain, boolean useJunit, String initial, Map classList)
   {
      // A TreeSet keeps the keys sorted and drops duplicates, so CMethodKey must be comparable.
      Set result = new TreeSet();
      if ((classList != null) && (!classList.isEmpty())) {
         Iterator it = classList.entrySet().iterator();
         while(it.hasNext()) {
            Map.Entry me = (Map.Entry)it.next();
            CBody ci = (CBody)me.getValue();
            // Test methods are gathered from every class in the map; the initial prefix below
            // filters only main methods.
            if ((useJunit) && (ci.derivedFrom(junitTestCase))) {  
               CMethodBody[] mlist = ci.methods();
               if (mlist != null) {
                  for (int j = 0; j < mlist.length; j++) {
                     // Only instance methods whose name starts with "test" and that take no
                     // arguments count; a null argTypes array is treated as zero arguments.
                     if ((!mlist[j].isStatic) &&
                         (mlist[j].cmethod.method.name.startsWith("test")) &&
                         ((mlist[j].cmethod.method.argTypes == null) || 
                          (mlist[j].cmethod.method.argTypes.length <= 0))
                        ) {
                        result.add(mlist[j].cmethod);                        
                     }
                  }
               }
            }
            if (useMain) {
               // A null or empty initial accepts every class. Otherwise "com.x" matches
               // "com.x.Main" and also "com.xy.Main", because this is a plain string prefix test.
               if ((initial==null) || (initial.length() <= 0) || (ci.className.startsWith(initial))) {
                  CMethodBody main = ci.lookupMethod(mainKey);
                  if (main != null) {
                     result.add(main.cmethod);
                  }
               }
            }
         }
      }
      // Returns an empty array, never null, when the map is null or empty or nothing matched.
      return (CMethodKey[])result.toArray(new CMethodKey[result.size()]);
   }
   
   // ------------------
   // class

   // objects
   private Map universe;
   /**
    * Names of classes whose class-init methods have been queued.
    */
   private Set initted;
   /**
    * Names of classes treated as instantiated, either directly or as an ancestor of an
    * instantiated class.
    */
   private Set newed;
   /**
    * Maps a supertype name to the names of instantiated classes that list it in supers(); addOps
    * uses it to follow calls into subclass overrides.
    */
   private Map instantiatedSubs;
   /**
    * Work queue for the current pass; it is rebuilt at the start of each pass.
    */
   private Fifo pending;
   /**
    * Between passes this holds the seeds for the next pass. During a pass it holds the methods
    * already handled, so each method is processed at most once per pass.
    */
   private Set called;
   private CMethodKey[] entryPoints;
   private final String comment;
   
   private final boolean debug = false;
   
   /**
    * Returns true only the first time a class is seen, and queues its class-init methods so they
    * are processed later in the same pass.
    */
   private boolean ensureInittedWorker(CBody cl)
   {
      if (initted.contains(cl.className)) {
         return false;
      } else {
         initted.add(cl.className);
         // add static methods to pending list
         CMethodBody[] meths = cl.methods();
         if (meths != null) {
            for (int i = 0; i < meths.length; i++) {
               if (meths[i].cmethod.method.isClassInit()) {
                  pending.addLast(meths[i].cmethod);
               }
            }
         }
         return true;
      }
   }

   /**
    * Ancestors are handled through the worker, so only the names returned by this class's supers()
    * are initialized, not their own ancestors. Supertypes missing from the universe are skipped.
    * Nothing happens if the class was already initialized.
    */
   private boolean ensureInitted(CBody cl)
   {
      if (ensureInittedWorker(cl) == false) {
         return false;
      } else {
         String[] supers = cl.supers();
         if (supers != null) {
            for (int i = 0; i < supers.length; i++) {
               CBody cli = (CBody)universe.get(supers[i]);
               if (cli != null) {
                  ensureInittedWorker(cli);
               }
            }
         }
         return true;
      }
   }

   /**
    * Besides marking the class, this records it under every supertype name, including supertypes
    * outside the universe. A later call through a supertype can then also reach this class's
    * override.
    */
   private boolean ensureNewedWorker(CBody cl)
   {
      if (newed.contains(cl.className)) {
         return false;
      } else {
         newed.add(cl.className);
         String[] supers = cl.supers();
         if (supers != null) {
            for (int i = 0; i < supers.length; i++) {
               Set si = (Set)instantiatedSubs.get(supers[i]);
               if (si == null) {
                  si = new TreeSet();
                  instantiatedSubs.put(supers[i], si);
               }
               si.add(cl.className);
            }
         }
         return true;
      }
   }

   /**
    * The class's known supertypes are marked as newed too, which registers each of them under its
    * own supertypes in instantiatedSubs.
    */
   private boolean ensureNewed(CBody cl)
   {
      if (ensureNewedWorker(cl) == false) {
         return false;
      } else {
         String[] supers = cl.supers();
         if (supers != null) {
            for (int i = 0; i < supers.length; i++) {
               CBody cli = (CBody)universe.get(supers[i]);
               if (cli != null) {
                  ensureNewedWorker(cli);
               }
            }
         }
         return true;
      }      
   }
  
   /**
    * Queues the body of method k as found in cl, together with the operations it calls. The check
    * against called skips work already done in this pass. allowStatic is false only when walking
    * up to a parent, so an inherited lookup never pulls in a static method.
    */
   private boolean addOpsWorker(CBody cl, MethodKey k, boolean allowStatic)
   {
      CMethodKey cmk = new CMethodKey(cl.className, k);
      if (called.contains(cmk)) {
         return false;
      } else {
         CMethodBody mbod = cl.lookupMethod(k);
         // Returns false without queuing when a static body is found where static bodies are not
         // allowed.
         if ((allowStatic == false) && (mbod != null) && (mbod.isStatic == true)) {
            return false;
         } else {
            // If cl does not declare k, the search moves up to the parent class. The self-parent
            // check stops a class that names itself as its parent from looping forever.
            if ((mbod == null) && (cl.parent != null) && 
                (!cl.parent.equals(cl.className))) {
               CBody par = (CBody)universe.get(cl.parent);
               if (par != null) {
                  addOpsWorker(par, k, false);
               }
            }
            if (mbod != null) { // it is unlikely that a call to a non-existing method will be successful :-)
               pending.addLast(mbod.cmethod);
               CMethodKey[] ops = mbod.getOps(); // in the same class
               pending.addAll(ops); 
            }
            // Also returns true when no body was found and nothing was queued.
            return true;
         }
      }
   }

   /**
    * Models virtual dispatch. The call is resolved on the named class and then on every subclass
    * instantiated so far. Because instantiatedSubs only grows during a search, a later pass can
    * reach overrides that an earlier pass missed.
    */
   private boolean addOps(CBody cl, MethodKey k)
   {
      boolean delta = addOpsWorker(cl, k, true);
      
      // process subclasses which need to be newed for this call
      Set subs = (Set)instantiatedSubs.get(cl.className);
      if ((subs != null) && (subs.isEmpty() == false)) {
         Iterator it = subs.iterator();
         while (it.hasNext()) {
            String cname = (String)it.next();
            CBody cli = (CBody)universe.get(cname);
            if (cli != null) {
               delta |= addOpsWorker(cli, k, true);
            }
         }
      }
      return delta;
   }
   
   // Search
   // ------------------

   // Should add addOps depending on constructors being referenced, not on instantiation.
   private RSearch(Map classList, CMethodKey[] entryPoints, String comment, RSearch[] refs)
   {
      // A null class map becomes an empty TreeMap, so every lookup misses and each method is
      // simply marked called.
      if (classList == null) {
         universe  = new TreeMap();
      } else {
         universe = classList;
      }                  
      this.entryPoints = entryPoints;
      this.comment = comment;
      initted = new TreeSet();
      instantiatedSubs = new TreeMap();
      newed = new TreeSet();
      called = new TreeSet();
      // entry start, we should include static inits, main, finalize, runs etc.
      if (entryPoints != null) {
         for (int i = 0; i < entryPoints.length; i++) {
            // Entry points are only seeds here; the first pass moves them into pending.
            called.add(entryPoints[i]);
         }
      }
      // Merges earlier searches by union. instantiatedSubs is not copied, and with null entry
      // points no pass runs, so a merged instance only carries the three unioned sets.
      if (refs != null) {
         for (int i = 0; i < refs.length; i++) {
            called.addAll(refs[i].called);
            initted.addAll(refs[i].initted);
            newed.addAll(refs[i].newed);
            // we can't init here subclasses/superclasses of new-ed classes,
            // since the newed could be done from the main prog not the class
            // not calling it !
         }
      }

      int passno = 0;
      int oldSize;
      int newSize;
      // conditionizes on existence of entry points, if we have libraries processed only
      // and no main and/or junit start entry points, then we work on the local prog deltas
      boolean delta = (entryPoints != null) && (entryPoints.length > 0);
      while (delta) {
         passno++;
         pending = new Fifo(true);
         // refillFifo
         pending.addAll(called);
         called = new TreeSet();
         // Progress is measured only by how many classes are initialized or newed. A pass that
         // reaches new methods but no new class ends the search.
         oldSize = initted.size() + newed.size();
         while (pending.isEmpty() != true) {            
            CMethodKey meth = (CMethodKey)pending.removeFirst();
            if (called.contains(meth)) {
               continue;
            }
            CBody cl = (CBody)universe.get(meth.className);
            // Methods of classes outside the universe are recorded as called but not followed.
            if (cl == null) {
               // a call to a class undefined in this cl universe
               called.add(meth);
               continue;
            }
            CMethodBody cmb = cl.lookupMethod(meth.method);
            // Any reference to a class, even a field reference, initializes it.
            this.ensureInitted(cl);
            // hardcoded now, if it's a simple field reference,
            // then we should not add to newed or do other I guess
            if (!meth.method.isFieldReference()) {
               // Constructors and non-static methods found in the class make the class count as
               // instantiated. A method not found in the class (cmb null) does not.
               if (meth.method.isConstructor() || ((cmb != null) && (cmb.isStatic == false))) {
                  // ignore static methods
                  this.ensureNewed(cl);
               }
               this.addOps(cl, meth.method);
            }
            called.add(meth);
         }
         newSize = initted.size() + newed.size();
         // Example: from a static main in class A that touches nothing else, pass 1 moves the size
         // from 0 to 1, so pass 2 runs, finds size 1 equal to 1, and stops. Any search that
         // initializes a class therefore runs at least two passes.
         delta = newSize > oldSize;
      }
      // end of S loop
   }
   
   // adds abstract methods and interface objects for called references
   // as we said these are considered reachable.
   private void addAbstractOps() 
   {
      // For each called method, any matching declaration in an abstract or interface supertype is
      // also marked reachable. Matches are gathered in a separate set and added after the loop,
      // because adding to called while iterating it would break the iterator. One round is done,
      // so methods added here are not checked against their own supertypes.
      if ((called != null) && (called.isEmpty() == false)) {
         Set pending = new TreeSet();
         Iterator it = called.iterator();
         while (it.hasNext() == true) {
            CMethodKey cmk = (CMethodKey)it.next();
            CBody cl = (CBody)universe.get(cmk.className);
            if (cl == null) {
               continue;
            }
            String[] supers = cl.supers();
            if (supers != null) {
               for (int i = 0; i < supers.length; i++) {
                  CBody cli = (CBody)universe.get(supers[i]);
                  if ((cli != null) && ((cli.isAbstract) || (cli.isInterface))) {
                     CMethodBody mi = cli.lookupMethod(cmk.method);
                     // only non-static abstract methods or interface methods, not yet called
                     if ((mi != null) && (!mi.isStatic) && ((mi.isAbstract) || (cli.isInterface))
                         && (!called.contains(mi.cmethod))) {
                        pending.add(mi.cmethod);
                        // the children method bodies of the interface are not necessituated
                     }
                  }
               }
            }
         }
         if (pending.isEmpty() == false) {
            called.addAll(pending);
         }
      }
   }
   
   /**
    * Each entry point is searched on its own, and the results are merged by union. Classes
    * instantiated while searching from one entry point therefore do not widen dispatch in another
    * entry point's search. The starting instance has no entry points and runs no pass, so it
    * begins empty.
    */
   public static RSearch doSearch(Map classList, CMethodKey[] entryPoints, String comment, RSearch[] refs)
   {
      RSearch ret = new RSearch(classList, null, comment, null);
      if (entryPoints != null) {
         System.out.println(new Date() + " start analysis phase: " + comment);
         int stepp = 0;
         for (int ei = 0; ei < entryPoints.length; ei++) {
            // Progress is printed about five times per phase. With 12 entries, 12/5 = 2, so stepp
            // cycles 0,1 and entries 1, 3, 5 and so on are printed. With fewer than 5 entries the
            // limit is 0, so every entry is printed.
            if (stepp >= (entryPoints.length / 5)) {
               stepp = 0;
            }
            if (stepp == 0) {
               System.out.println(new Date() + " start entry " + (ei+1) + "/" + entryPoints.length + ": " + entryPoints[ei]);
            }
            CMethodKey[] ep = new CMethodKey[] { entryPoints[ei] };
            RSearch si = new RSearch(classList, ep, comment, null);
            RSearch[] pair = new RSearch[] {ret, si};
            // Merging with null entry points runs no pass, so this only unions the two results.
            ret = new RSearch(classList, null, comment, pair);
            stepp++;
         }
         System.out.println(new Date() + " finished analysis phase: " + comment);
      }
      // Earlier searches are unioned in with the same merge-only constructor, with the current
      // result last.
      if ((refs != null) && (refs.length > 0)) {
         RSearch[] list = new RSearch[refs.length + 1];
         for (int i = 0; i < refs.length; i++) {
            list[i] = refs[i];
         }
         list[refs.length] = ret;
         ret = new RSearch(classList, null, comment, list);
      }
      
      // Entry points are set after the merges, so the report lists them even though the merged
      // instance was built without them. Abstract and interface methods are added last, so they
      // match against the final called set.
      ret.entryPoints = entryPoints;
      ret.addAbstractOps();
      
      return ret;
   }
   
   /**
    * Builds one report section. It lists the entry points, then for each class matching the prefix
    * it reports whether the class was initialized, whether it was newed, and which of its methods
    * were not called.
    */
   public Element report(String initial)
   {
      Element rep = new Element("reportsection");
      Element com = new Element("comment");
      if ((comment != null) && (comment.length() > 0)) {
         com.setText(comment);
      }
      rep.addContent(com);
      Element eps = new Element("entrypoints");
      if (entryPoints != null) {
         for (int i = 0; i < entryPoints.length; i++) {
            Element epi = new Element("entrypoint");
            epi.addContent(entryPoints[i].toXML());
            eps.addContent(epi);
         }
      }
      rep.addContent(eps);
      Iterator it = universe.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry me = (Map.Entry)it.next();
         CBody cl = (CBody)me.getValue();
         
         if ((initial != null) && (initial.length() > 0)) {
            if (!cl.className.startsWith(initial)) {
               continue;
            }
         }

         // A class never initialized is listed once as not referenced, and its methods are not
         // listed.
         if (initted.contains(cl.className) == false) {
            Element ni = new Element("notreferenced");
            ni.addContent(cl.toXML()); 
            rep.addContent(ni);
            continue;
         }
         // Interfaces and abstract classes are exempt from the not-newed check.
         if ((cl.isInterface == false) && (cl.isAbstract == false) && (newed.contains(cl.className) == false)) {
            Element nn = new Element("notnewed");
            nn.addContent(cl.toXML());            
            if (cl.isProbableFactory()) {
               Element com1 = new Element("comment");
               com1.setText("(is okay, probably a factory/convineince class)");
               nn.addContent(com1);
            }
            rep.addContent(nn);
            // we keep on going since we want to identify the unreachable methods
         }
         
         // The not-called element is created only when the first uncalled method is found, so
         // classes with all methods called add nothing.
         Element nc = null;
         CMethodBody[] meths = cl.methods();
         if ((meths != null) && (meths.length > 0)) {
            for (int i = 0; i < meths.length; i++) {
               if (called.contains(meths[i].cmethod) == false) {
                  if (nc == null) {
                     nc = new Element("notcalled");
                     nc.addContent(cl.toXML());
                  }
                  Element mi = meths[i].toXML();
                  // Only default constructors get explanations, built from the factory and
                  // Serializable checks; both can apply at once.
                  if (meths[i].cmethod.method.isDefaultConstructor()) {
                     StringBuffer buf = new StringBuffer();
                     if (cl.isProbableFactory()) {
                        buf.append("(class may be a factory/convinience class)");
                     }
                     if (cl.derivedFrom(serializable)) {
                        buf.append("(may be due to java.io.Serializable requirements)");
                     }
                     if (buf.length() > 0) {
                        Element com1 = new Element("comment");
                        com1.setText(buf.toString());
                        mi.addContent(com1);
                     }
                  }
                  nc.addContent(mi);
               }
            }
         }
         if (nc != null) {
            rep.addContent(nc);
         }
      }
      return rep;
   }
   
   /**
    * Reads a name list: lines are trimmed, and blank lines and lines starting with '#' are
    * skipped. The result is sorted and has no duplicates. Any exception, such as a missing file,
    * is printed and null is returned.
    */
   public static String[] readNames(String fname)
   {
      try (BufferedReader rd = new BufferedReader(new FileReader(fname))) {
         TreeSet l = new TreeSet();
         String s = null;
         while ((s = rd.readLine()) != null) {
            s = s.trim();
            if ((s != null) && (s.length() > 0)) {
               if (s.charAt(0) != '#') { // skip comment lines
                  l.add(s);
               }
            }
         }
         return (String[])l.toArray(new String[0]);
      } catch (Exception e) {
         System.err.println("caught: " + e);
      }
      return null;
   }
   
   /**
    * Lines of an XSL stylesheet that turns the XML report into HTML. Its templates match the
    * element names written by report and main; main prints it when run without arguments.
    */
   private static final String[] xslstylesheet = new String[] {
      // xsl
      "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>",
      "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">",
      // root
      "<xsl:template match=\"root\">",
      " <html>",
      " <head>",
      "   <title>Static Reachability Report For <xsl:value-of select=\"classprefix\"/></title>",
      " </head>",
      " <body>",
      "  Static Reachability Report For <xsl:value-of select=\"classprefix\"/>",
      "  <hr></hr>",
      "  comments:<br></br>",
      "  <xsl:apply-templates select=\"comment\"/>",
      "  <xsl:apply-templates select=\"reportsection\"/>",
      "  <hr></hr>initial class files:<br></br>",
      "  <ol>",
      "  <xsl:apply-templates select=\"classes\"/>",
      "  </ol><hr></hr>",
      " </body>",
      " </html>",
      "</xsl:template>",
      "",
      // reportsection
      "<xsl:template match=\"reportsection\">",
      "  <hr></hr>",
      "  <xsl:apply-templates select=\"comment\"/>",
      "  <br></br>not initted:<br></br>",
      "  <ol>",
      "  <xsl:apply-templates select=\"notreferenced\"/>",
      "  </ol>",
      "  <br></br>not newed:<br></br>",
      "  <ol>",
      "  <xsl:apply-templates select=\"notnewed\"/>",
      "  </ol>",
      "  <br></br>not called:<br></br>",            
      "  <ol>",
      "  <xsl:apply-templates select=\"notcalled\"/>",
      "  </ol>",
      "  <br></br>entry points:<br></br>",
      "  <ol>",
      "  <xsl:apply-templates select=\"entrypoints\"/>",
      "  </ol><br></br>",
      "</xsl:template>",
      "",
      // classes
      "<xsl:template match=\"classes\">",
      "  <ol>",
      "  <xsl:for-each select=\"classfile\">",
      "    <li><xsl:apply-templates select=\".\"/></li>",
      "  </xsl:for-each>",
      "  </ol>",
      "</xsl:template>",
      "",
      // entry points
      "<xsl:template match=\"entrypoints\">",
      "<xsl:apply-templates select=\"entrypoint\"/>",
      "</xsl:template>",
      "",
      // entry point
      "<xsl:template match=\"entrypoint\">",
      "<li>",
      "<xsl:apply-templates/></li>",
      "</xsl:template>",
      "",
      // notreferenced
      "<xsl:template match=\"notreferenced\">",
      "<li>",
      "<xsl:apply-templates select=\"class\"/>",
      "<xsl:text> </xsl:text> <xsl:apply-templates select=\"comment\"/>",      
      "</li>",
      "</xsl:template>",
      "",
      // notnewed
      "<xsl:template match=\"notnewed\">",
      "<li>",
      "<xsl:apply-templates select=\"class\"/>",
      "<xsl:text> </xsl:text><xsl:apply-templates select=\"comment\"/>",      
      "</li>",
      "</xsl:template>",
      "",
      // notcalled
      "<xsl:template match=\"notcalled\">",
      "<li>",
      "<xsl:apply-templates select=\"class\"/>:",
      "<ol>",
      "  <xsl:for-each select=\"annotatedmethod\">",
      "   <li><xsl:apply-templates select=\".\"/></li>",
      "  </xsl:for-each>",
      "</ol>",
      "</li>",
      "</xsl:template>",
      "",
      // class
      "<xsl:template match=\"class\">",
      "<xsl:apply-templates select=\"fileName\"/><xsl:text> </xsl:text>",
      "<xsl:apply-templates select=\"modifier\"/><xsl:text> </xsl:text>",
      "<xsl:apply-templates select=\"className\"/><xsl:text> </xsl:text>",
      "<xsl:apply-templates select=\"comment\"/>",      
      "</xsl:template>",
      "",
      // annotatedmethod
      "<xsl:template match=\"annotatedmethod\">",
      "<xsl:apply-templates select=\"lineRange\"/><xsl:text> </xsl:text>",
      "<xsl:apply-templates select=\"modifier\"/><xsl:text> </xsl:text>",
      "<xsl:apply-templates select=\"returnType\"/><xsl:text> </xsl:text>",      
      "<xsl:apply-templates select=\"method\"/><xsl:text> </xsl:text>",
      "<xsl:apply-templates select=\"comment\"/>",
      "</xsl:template>",
      "",
      // method
      "<xsl:template match=\"method\">",
      "<xsl:apply-templates select=\"className\"/>.<xsl:apply-templates select=\"signature\"/><xsl:text> </xsl:text>",
      "<xsl:apply-templates select=\"comment\"/>",
      "</xsl:template>",
      "",
      // signature
      "<xsl:template match=\"signature\">",
      "<xsl:apply-templates select=\"methodName\"/>",
      "(<xsl:for-each select=\"argType\">",
      "    <xsl:apply-templates select=\".\"/>",
      "    <xsl:choose>",
      "       <xsl:when test=\"position() != last()\">,</xsl:when>",
      "    </xsl:choose>",
      "  </xsl:for-each>)",
      "<xsl:text> </xsl:text>",
      "<xsl:apply-templates select=\"comment\"/>",
      "</xsl:template>",
      "",
      // methodName
      "<xsl:template match=\"methodName\">",
      "<b><xsl:value-of select=\".\"/></b>",
      "</xsl:template>",
      "",
      // fileName | lineRange | modifier
      "<xsl:template match=\"fileName | lineRange | modifier\">",
      "<xsl:text> </xsl:text><u><xsl:value-of select=\"@start\"/>...<xsl:value-of select=\"@end\"/></u><xsl:text> </xsl:text>",
      "</xsl:template>",
      "",
      // fileName | modifier
      "<xsl:template match=\"fileName | modifier\">",
      "<xsl:text> </xsl:text><u><xsl:value-of select=\".\"/></u><xsl:text> </xsl:text>",
      "</xsl:template>",
      "",
      // className
      "<xsl:template match=\"className\">",
      "<b><xsl:value-of select=\".\"/></b>",
      "</xsl:template>",
      "",
      // returnType | argType
      "<xsl:template match=\"returnType | argType\">",
      "<tt><xsl:value-of select=\".\"/></tt>",
      "</xsl:template>",
      "",
      // comment
      "<xsl:template match=\"comment\">",
      "<xsl:text> </xsl:text><xsl:value-of select=\".\"/><xsl:text> </xsl:text>",
      "</xsl:template>",
      "",
      // classprefix
      "<xsl:template match=\"classprefix\">",
      "<p>classprefix: <xsl:value-of select=\".\"/></p>",
      "</xsl:template>",
      "",
      // classfile
      "<xsl:template match=\"classfile\">",
      "<xsl:value-of select=\".\"/>",
      "<xsl:text> </xsl:text>",
      "<xsl:apply-templates select=\"comment\"/>",
      "</xsl:template>",
      "",
      "</xsl:stylesheet>",
   };
            
   /**
    * With no arguments, prints the stylesheet. With exactly five arguments, runs the analysis and
    * writes the report. Any other count prints usage.
    */
   public static void main(String[] args)
   {
      if ((args == null) || (args.length <= 0)) {
         for (int i = 0; i < xslstylesheet.length; i++) {
            System.out.println(xslstylesheet[i]);
         }
      } else {
         if ((args != null) && (args.length == 5)) {
            // Each argument is passed through ReadClasses before use. The order is class path
            // prefix, class name prefix, name-list file, stylesheet href and output file.
            String prefix = ReadClasses.fuckFuckingSlashes(args[0]);
            String initial = ReadClasses.fuckFuckingSlashes(args[1]);
            // An empty initial or "." means no prefix filter, both for lookup and in the reports.
            if ((initial == null) || (initial.length() <= 0) || (initial.equals("."))) {
               initial = "";
            }
            String fname = ReadClasses.fuckFuckingSlashes(args[2]);
            String sheetname = ReadClasses.fuckFuckingSlashes(args[3]);
            String outname = ReadClasses.fuckFuckingSlashes(args[4]);
            // The output name must end in ".xml", or the run stops before any reading.
            if (!outname.endsWith(".xml")) {
               System.err.println("error: outname: '" + outname + "'");
               return;
            }
            System.out.println(new Date() + " reading name list");
            String[] list = readNames(fname);
            System.out.println(new Date() + " reading classes");
            Map clist = ReadClasses.lookupClasses(prefix, initial, list, true, null);
            System.out.println(new Date() + " got classes, start analysis");
            
            // The processing instruction points viewers at the given stylesheet so the XML can be
            // shown as HTML.
            ProcessingInstruction pi = new ProcessingInstruction("xml-stylesheet", "");
            pi.setValue("type", "text/xsl");
            pi.setValue("href", sheetname);
            Element root = new Element("root");
            Document doc = new Document();
            doc.addContent(pi);
            doc.setRootElement(root);
            Element cp = new Element("classprefix");
            if (initial != null) {
               cp.setText(initial);
            } else {
               cp.setText("");
            }
            root.addContent(cp);
            Element classes = new Element("classes");
            root.addContent(classes);
            // A null list (the name file could not be read) just leaves the classes element empty.
            if (list != null) {
               for (int i = 0; i < list.length; i++) {
                  Element ci = new Element("classfile");
                  ci.setText(list[i]);
                  classes.addContent(ci);
               }
            }
            Element com = new Element("comment");
            com.setText("prefix: \"" + prefix + 
                        "\", initial: \"" + initial + "\", file=\"" + 
                        fname + "\"");
            root.addContent(com);
            RSearch rsMain = null;
            RSearch rsTest = null;
            // Main and test entry points are gathered separately, so each gets its own report
            // section.
            CMethodKey[] entryMain = stdEntryPoints(true, false, initial, clist);
            CMethodKey[] entryTest = stdEntryPoints(false, true, initial, clist);
            if ((entryMain != null) && (entryMain.length > 0)) {
               rsMain = doSearch(clist, entryMain, "from main", null);
               root.addContent(rsMain.report(initial));
            }
            if ((entryTest != null) && (entryTest.length > 0)) {
               rsTest = doSearch(clist, entryTest, "from test", null);
               root.addContent(rsTest.report(initial));
            }
            // The combined section is built only when both searches ran. It passes null entry
            // points, so it unions the two results and lists no entry points.
            if ((rsMain != null) && (rsTest != null)) {
               RSearch rsBoth = doSearch(clist, null, "from main and test", new RSearch[] {rsMain, rsTest});
               root.addContent(rsBoth.report(initial));
            }
            System.out.println(new Date() + " analysis done, writing report: '" + outname + "'");
            try {
               XMLOutputter printer = new XMLOutputter();
               printer.setIndent(" ");
               printer.setNewlines(true);                     
               // The stream is closed only on success; an exception during output is printed and
               // the stream stays open.
               FileOutputStream fo = new FileOutputStream(outname);
               BufferedOutputStream bo = new BufferedOutputStream(fo, 10240);
               printer.output(doc, bo);
               bo.flush();
               fo.close();
            } catch (Exception e) {
               System.err.println("caught: " + e);
            }
         } else {
            System.err.println("use: sydadex.reachable.RSearch prefix initial clfile stylesheet outfile.xml");
            AnnotateFile.printLicense();
         }
      }
   }
}
