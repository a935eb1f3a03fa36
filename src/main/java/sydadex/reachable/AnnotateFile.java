/*
 * Builds browsable XML pages of Java source, in which each line links to the methods it calls and
 * to the places that call the methods it starts, with one XSL stylesheet written beside the pages.
 * main reads lists of source and class file names, loads and links the classes through ReadClasses
 * and CBody, then calls computeHomes to map each method key to every class body a call to it can
 * land in. Each operation in each method body then becomes a pair of MLKey locations, definition
 * site to use site, stored in one two-way map. Finally each indexed source file is read and
 * emitted line by line; each line is looked up with a key whose null method matches every recorded
 * method at that file and line.
 */
package sydadex.reachable;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.ProcessingInstruction;
import org.jdom.output.XMLOutputter;

/**
 * make .java format and line number web-pages with hyperlinks to use and def
 */
public final class AnnotateFile {
    // no constructor
    private AnnotateFile() {
    }

    /**
     * read a file into a array of stirngs
     * 
     * @param fileName
     *            to read
     * @return array
     */
    public static String[] readLines(String fileName) {
        // try-with-resources closes the FileReader. Any failure, including a missing file, ends in
        // null rather than an exception.
        try (FileReader fr = new FileReader(fileName)) {
            // readLine strips the line terminators, so each entry holds one line's text; an empty
            // file gives an array of length zero, not null.
            BufferedReader lnr = new BufferedReader(fr);
            LinkedList saw = new LinkedList();
            String line = null;
            while ((line = lnr.readLine()) != null) {
                saw.addLast(line);
            }
            // The raw LinkedList needs the cast; passing a zero-length String[] makes toArray
            // allocate a String[] of the right size.
            return (String[]) saw.toArray(new String[0]);
        } catch (Exception e) {
            // Callers must check for null; main treats it like an empty file.
            return null;
        }
    }

    /**
     * replace whitespace other than tabs with plain spaces
     * 
     * @param s
     * @return fixed string
     */
    public static String stompShit(String s) {
        // Null and empty both give "", so the text element built from the result is never given
        // null.
        if ((s == null) || (s.length() <= 0)) {
            return "";
        }
        StringBuffer b = new StringBuffer();
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
            // Character.isWhitespace covers newline, carriage return, form feed and similar; each
            // becomes one space, so the length never changes. For example "a\fb" becomes "a b".
            if (java.lang.Character.isWhitespace(c)) {
                if (c != '\t') { // leave tabs
                    c = ' ';
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    /**
     * compute the amount of initial white space
     * 
     * @param s
     *            string to compute
     * @param tabWidth
     *            tab position width
     * @return white space at initial edge of string
     */
    public static int computeInitialSpace(String s, int tabWidth) {
        // Counts the display columns taken by leading whitespace; null or empty counts as zero
        // columns.
        if ((s == null) || (s.length() <= 0)) {
            return 0;
        }
        int nInitialSpace = 0;
        for (int j = 0; (j < s.length()); j++) {
            if (java.lang.Character.isWhitespace(s.charAt(j))) {
                if (s.charAt(j) == '\t') {
                    // A tab jumps to the next multiple of tabWidth: with width 8, column 3 goes to
                    // (3+8)/8*8 = 8, column 8 goes to 16 and column 0 goes to 8. tabWidth must be
                    // above zero or the division throws.
                    nInitialSpace = (((nInitialSpace + tabWidth) / tabWidth) * tabWidth);
                } else {
                    nInitialSpace++;
                }
            } else {
                // Counting stops at the first non-whitespace character; a line of only whitespace
                // counts all of it.
                break;
            }
        }
        return nInitialSpace;
    }

    /**
     * file/line key
     */
    private static class MLKey implements Comparable {
        // data members
        public final String fname;
        /**
         * main stores 1-based line numbers here, or -1 for the extra leading row of each page.
         */
        public final Integer lnum;
        /**
         * May be null, and a null here acts as a wildcard in equals.
         */
        public final CMethodKey method;

        /**
         * @param fname_
         *            file nmae
         * @param lnum_
         *            line number
         * @param method_
         *            method
         */
        public MLKey(String fname_, Integer lnum_, CMethodKey method_) {
            // All three fields are final, so a key never changes after it is placed in a sorted
            // map.
            fname = fname_;
            lnum = lnum_;
            method = method_;
        }

        /**
         * notice two refs to same method are the same, and a missing method matches any method
         * at the same file and line
         * 
         * @param o
         *            other key
         * @return true if equal
         */
        public boolean equals(Object o) {
            // Returns false for null or for any object that is not an MLKey.
            if (!(o instanceof MLKey)) return false;
            MLKey l2 = (MLKey) o;
            // When either side has no method, the other key is rebuilt with this key's method, so
            // the two methods never differ and only file and line decide. For example (A, 12,
            // null) equals (A, 12, m).
            if ((method == null) || (l2.method == null)) {
                l2 = new MLKey(l2.fname, l2.lnum, method);
            }
            // compareTo also skips a null file or line, so a key with a null file matches any file
            // with the same line.
            return (compareTo(l2) == 0);
        }

        /**
         * compate two location
         * 
         * @param o
         *            second location
         * @return -1 if less, 0 if equal, +1 if greater
         */
        public int compareTo(Object o) {
            // A file or line that is null on either key is skipped rather than ordered. A missing
            // method orders before any method, so a lookup by file and line alone starts a tail
            // map at the first key of that file and line. The argument must be an MLKey, or the
            // cast throws ClassCastException.
            MLKey l2 = (MLKey) o;
            if ((fname != null) && (l2.fname != null)) {
                int cmp = fname.compareTo(l2.fname);
                if (cmp != 0) {
                    return cmp;
                }
            }
            if ((lnum != null) && (l2.lnum != null)) {
                if (lnum.intValue() != l2.lnum.intValue()) {
                    // The comparison uses int values, not Integer identity, and sorts by ascending
                    // line: 12 against 30 gives -1.
                    if (lnum.intValue() >= l2.lnum.intValue()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
            if ((method != null) && (l2.method != null)) {
                // The order among two present methods is whatever CMethodKey.compareTo gives.
                int cmp = method.compareTo(l2.method);
                if (cmp != 0) {
                    return cmp;
                }
            } else if (method != l2.method) {
                return (method == null) ? -1 : 1;
            }
            return 0;
        }

        /**
         * Sums the line number, seven times the method hash and five times the file hash, with int
         * overflow wrapping; a null part adds nothing, so a key with all parts null hashes to 0.
         */
        public int hashCode() {
            int r = 0;
            if (lnum != null) {
                r += lnum.intValue();
            }
            if (method != null) {
                r += 7 * method.hashCode();
            }
            if (fname != null) {
                r += 5 * fname.hashCode();
            }
            return r;
        }

        /**
         * human readable form
         * 
         * @return human readable
         */
        public String toString() {
            // Builds "file:line method", for example "A:12 m". The colon comes before the line
            // even without a file, but the space is added only after an earlier part.
            StringBuffer b = new StringBuffer();
            boolean saw = false;
            if (fname != null) {
                b.append(fname);
                saw = true;
            }
            if (lnum != null) {
                b.append(":");
                b.append(lnum.toString());
                saw = true;
            }
            if (method != null) {
                if (saw) {
                    b.append(" ");
                }
                b.append(method.toString());
                saw = true;
            }
            return b.toString();
        }

        /**
         * make XML form
         * 
         * @return xml
         */
        public Element toXML() {
            // Builds a ref element holding optional loc, line and method children. The
            // stylesheet's ref template turns it into a link to loc.xml#line.
            Element ref = new Element("ref");
            if (fname != null) {
                Element loc = new Element("loc");
                loc.setText(fname);
                ref.addContent(loc);
            }
            // A negative line, such as the -1 of a page's leading row, is left out of the XML.
            if ((lnum != null) && (lnum.intValue() >= 0)) {
                Element rline = new Element("line");
                rline.setText(lnum.toString());
                ref.addContent(rline);
            }
            if (method != null) {
                Element meth = method.toXML();
                ref.addContent(meth);
            }
            return ref;
        }
    }

    

    /**
     * write document to file
     * 
     * @param fname
     *            file to write
     * @param doc
     *            document to write
     */
    private static void putToFile(String fname, Document doc) {
        // Only the FileOutputStream is the managed resource. The wrapping BufferedOutputStream has
        // to be flushed at the end, or bytes still in its 10 KB buffer would be lost when the file
        // closes.
        try (FileOutputStream fo = new FileOutputStream(fname)) {
            XMLOutputter printer = new XMLOutputter();
            // Pretty-prints with a one-space indent and a newline between elements.
            printer.setIndent(" ");
            printer.setNewlines(true);
            // buffer the output
            BufferedOutputStream bo = new BufferedOutputStream(fo, 10 * 1024);
            printer.output(doc, bo);
            bo.flush();
        } catch (Exception e) {
            // Errors are printed and swallowed, so main goes on to the next page.
            System.out.println("caught: " + e);
        }
    }

    /**
     * xref helper
     * 
     * @param code
     *            "use" or "def"
     * @param refnum
     *            number of cross ref
     * @param xkeys
     *            from points
     * @param xrefs
     *            to points
     */
    private static Element buildXRefElement(String code, int refnum, MLKey[] xkeys, MLKey[] xrefs) {
        // Returns null when there is nothing to list. main calls this only after it has seen a
        // non-empty result.
        if ((xrefs == null) || (xrefs.length <= 0)) {
            return null;
        }
        // The element names come from code, so "use" gives useroot, uselist and usepair, and "def"
        // gives defroot, deflist and defpair; these must match the template names in
        // xslstylesheet.
        Element root = new Element(code+"root");
        Element codee = new Element("code");
        codee.setText(code);
        root.addContent(codee);
        Element refnume = new Element("refnum");
        // The stylesheet joins code and refnum into the anchor name, for example "def3", which a
        // line's defref text "#def3" links to.
        refnume.setText(""+refnum);
        root.addContent(refnume);
        Element xreflist = new Element(code+"list");
        root.addContent(xreflist);
        // xkeys and xrefs are parallel arrays; xkeys must be at least as long as xrefs, or the
        // index throws.
        for(int i=0;i<xrefs.length;i++) {
            Element pair = new Element(code+"pair");
            xreflist.addContent(pair);
            Element key = new Element("key");
            key.addContent(xkeys[i].toXML());
            pair.addContent(key);
            Element value = new Element("value");
            value.addContent(xrefs[i].toXML());
            pair.addContent(value);
        }
        return root;
    }

    /**
     * stylesheet, in lines
     */
    private static final String[] xslstylesheet = {             
        "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>",
        "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">",
        "",
        "<xsl:template match=\"sourceroot\">",
        " <html>",
        " <head>",
        "   <title>Source Code <xsl:value-of select=\"fname\"/></title>",
        " </head>",
        " <body>",
        "  SourceCode <xsl:value-of select=\"fname\"/> key <xsl:value-of select=\"fkey\"/>",
        "  <xsl:apply-templates select=\"lines\"/>",
        "  <hr></hr>",
        "  <xsl:apply-templates select=\"useroot\"/>",
        "  <hr></hr>",
        "  <xsl:apply-templates select=\"defroot\"/>",
        " </body>",
        " </html>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"useroot\">",
        "  <a>",
        "    <xsl:attribute name=\"name\">",
        "      <xsl:value-of select=\"code\"/><xsl:value-of select=\"refnum\"/>",
        "    </xsl:attribute>",
        "    <xsl:value-of select=\"code\"/><xsl:value-of select=\"refnum\"/>",
        "  </a>",
        "  <xsl:apply-templates select=\"uselist\"/>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"defroot\">",
        "  <a>",
        "    <xsl:attribute name=\"name\">",
        "      <xsl:value-of select=\"code\"/><xsl:value-of select=\"refnum\"/>",
        "    </xsl:attribute>",
        "    <xsl:value-of select=\"code\"/><xsl:value-of select=\"refnum\"/>",
        "  </a>",
        "  <xsl:apply-templates select=\"deflist\"/>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"lines\">",
        "  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">",
        "  <tr bgcolor=\"#D0FFFF\"><th>line</th><th>text</th><th>xref</th></tr>",
        "  <xsl:for-each select=\"line\">",
        "    <xsl:choose>",
        "     <xsl:when test=\"position() mod 2 = 0\">",
        "      <tr bgcolor=\"#D0FFE0\"><xsl:apply-templates select=\".\"/></tr>",
        "     </xsl:when>",
        "     <xsl:otherwise>",
        "      <tr bgcolor=\"#E0FFD0\"><xsl:apply-templates select=\".\"/></tr>",
        "     </xsl:otherwise>",
        "    </xsl:choose>",
        "  </xsl:for-each>",
        "  </table>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"line\">",
        "    <xsl:choose>",
        "     <xsl:when test=\"@user\">",
        "       <td bgcolor=\"#8080FF\">",
        "         <a>",
        "           <xsl:attribute name=\"name\">",
        "             <xsl:value-of select=\"@linenum\"/>",
        "           </xsl:attribute>",
        "           <xsl:value-of select=\"@linenum\"/>",
        "         </a>",
        "       </td>",
        "     </xsl:when>",
        "     <xsl:otherwise>",
        "       <td bgcolor=\"#FFFFFF\">",
        "         <a>",
        "           <xsl:attribute name=\"name\">",
        "             <xsl:value-of select=\"@linenum\"/>",
        "           </xsl:attribute>",
        "           <xsl:value-of select=\"@linenum\"/>",
        "         </a>",
        "       </td>",
        "     </xsl:otherwise>",
        "    </xsl:choose>",
        "    <td>",
        "      <xsl:call-template name=\"sourcespace\">",
        "        <xsl:with-param name=\"number\" select=\"@initialSpace\"/>",
        "      </xsl:call-template>",
        "      <xsl:value-of select=\"text\"/>",
        "    </td>",
        "    <td bgcolor=\"#FFFFFF\"><xsl:apply-templates select=\"defref\"/></td>",
        "    <td bgcolor=\"#FFFFFF\"><xsl:apply-templates select=\"useref\"/></td>",
        "</xsl:template>",
        "",
        "<xsl:template name=\"sourcespace\">",
        "  <xsl:param name=\"number\" select=\"0\"/>",
        "  <xsl:if test=\"$number &gt; 0\">",
        "    <xsl:text>&#xA0;</xsl:text>",
        "    <xsl:call-template name=\"sourcespace\">",
        "      <xsl:with-param name=\"number\" select=\"$number - 1\"/>",
        "    </xsl:call-template>",
        "  </xsl:if>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"useref\">",
        "  <a>         ",
        "    <xsl:attribute name=\"href\">",
        "      <xsl:value-of select=\".\"/>",
        "    </xsl:attribute>",
        "    <xsl:value-of select=\".\"/>",
        "  </a>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"defref\">",
        "  <a>         ",
        "    <xsl:attribute name=\"href\">",
        "      <xsl:value-of select=\".\"/>",
        "    </xsl:attribute>",
        "    <xsl:value-of select=\".\"/>",
        "  </a>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"uselist\">",
        "  <ul>",
        "   <xsl:for-each select=\"usepair\">",
        "     <li><xsl:apply-templates select=\".\"/></li>",
        "  </xsl:for-each>",
        "  </ul>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"usepair\">",
        " <xsl:apply-templates select=\"key\"/> used at <xsl:apply-templates select=\"value\"/>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"deflist\">",
        "  <ul>",
        "   <xsl:for-each select=\"defpair\">",
        "     <li><xsl:apply-templates select=\".\"/></li>",
        "  </xsl:for-each>",
        "  </ul>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"defpair\">",
        " <xsl:apply-templates select=\"key\"/> uses <xsl:apply-templates select=\"value\"/>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"ref\">",
        "  <a>         ",
        "    <xsl:attribute name=\"href\">",
        "       <xsl:value-of select=\"loc\"/>.xml#<xsl:value-of select=\"line\"/>",
        "    </xsl:attribute>",
        "    <xsl:value-of select=\"loc\"/>:<xsl:value-of select=\"line\"/>",
        "    <xsl:text>&#x20;</xsl:text>",
        "    <xsl:apply-templates select=\"method\"/>",
        "  </a>",
        "  <xsl:text>&#x20;</xsl:text>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"method\">",
        "<xsl:apply-templates select=\"className\"/>.<xsl:apply-templates select=\"signature\"/><xsl:text> </xsl:text>",
        "<xsl:apply-templates select=\"comment\"/>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"signature\">",
        "<xsl:apply-templates select=\"methodName\"/>",
        " (<xsl:for-each select=\"argType\">",
        "    <xsl:apply-templates select=\".\"/>",
        "    <xsl:choose>",
        "       <xsl:when test=\"position() != last()\">,</xsl:when>",
        "    </xsl:choose>",
        "  </xsl:for-each>)",
        "<xsl:text> </xsl:text>",
        "<xsl:apply-templates select=\"comment\"/>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"methodName\">",
        "<b><xsl:value-of select=\".\"/></b>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"className\">",
        "<b><xsl:value-of select=\".\"/></b>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"argType\">",
        "<tt><xsl:value-of select=\".\"/></tt>",
        "</xsl:template>",
        "",
        "<xsl:template match=\"comment\">",
        "<xsl:text> </xsl:text><xsl:value-of select=\".\"/><xsl:text> </xsl:text>",
        "</xsl:template>",
        "",
        "</xsl:stylesheet>"
    };
    
    /**
     * make sure directory name is good
     * @param dir directory name
     * @return good directory name
     */
    private static String prepdir(String dir) {
        // Blank space is trimmed first, so "  " counts as empty and becomes "./".
        if(dir!=null) {
            dir = dir.trim();
        }
        if((dir==null)||(dir.length()<=0)) {
            dir = "./";
        } else {
            // After ReadClasses.fuckFuckingSlashes, a trailing slash is added if it is missing, so
            // callers can append file names directly. For example " out " becomes "out/".
            dir = ReadClasses.fuckFuckingSlashes(dir);
            if(!dir.endsWith("/")) {
                dir = dir + "/";
            }
        }
        return dir;
    }


    /**
    * print array of string s (for command line arguments)
    * @param args strings to print
    */
      public static void printArgs(String[] args) {
        // Quotes each argument so blanks and empty strings stay visible: {"a", "b c"} prints 'a'
        // 'b c'.
        if (args == null) {
            System.out.println("null");
        } else {
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    System.out.print(" ");
                }
                if (args[i] == null) {
                    System.out.print("null");
                } else {
                    System.out.print("'" + args[i] + "'");
                }
            }
            // Ends the line even when the array is empty.
            System.out.println();
        }
    }
      
  /**
   * Printed by printLicense, one array entry per output line.
   */
  public static final String[] license = {
      "Static Code Analyzer, Copyright (C) 2003,2004 Alex Author, Sam Sample (info@mail.example)",
      "Static Code Analyzer comes with ABSOLUTELY NO WARRANTY; for GNU license http://www.gnu.org/copyleft/gpl.txt .",
      "This is free software, and you are welcome to redistribute it",
      "under certain conditions."
  };
  
  /**
   * print copyright notice
   */
  public static void printLicense() {
      // Blank lines frame the notice.
      System.out.println();
      for (int i = 0; i < license.length; i++) {
          System.out.println(license[i]);
      }
      System.out.println();
  }
  
  /**
   * These codes serve as element-name prefixes in buildXRefElement and as anchor prefixes in main,
   * so changing one means changing the stylesheet as well.
   */
  private static final String useCode = "use";
  private static final String defCode = "def";
  
  /**
   * Holds the two results of computeHomes. homes maps a method key to the class bodies that may
   * run it, and lmax maps a containing class name to the largest lineRangeEnd among its methods.
   */
  private static class CHReturn {
      /**
       * main casts the values it gets back from this map to CBody[].
       */
      MultiMap homes = new MultiMap(new CMethodKey[0],new CBody[0]);
      Map lmax = new TreeMap();
      
  }
  
  
  /**
   * compute method overrides (inherited mehtod definition)
   * @param cList
   * @return homes
   */
public static CHReturn computeHomes(Map cList, String cinitial) {
    // A null or empty class map gives an empty result rather than null.
    CHReturn ret = new CHReturn();
    if(cList==null) {
        return ret;
    }
    {
    	if(cList.isEmpty()) {
    		return ret;
    	}
        // Visits every class body; bodies without methods add nothing.
        Iterator ci = cList.entrySet().iterator();
        while(ci.hasNext()) { // for each class
            Map.Entry me = (Map.Entry)ci.next();
            CBody cbi = (CBody)me.getValue();
            CMethodBody[] meths = cbi.methods();
            if((meths==null)||(meths.length<=0)) { // check for method code
                continue;
            }
            String rName = cbi.containingClass();
            for(int mi=0;mi<meths.length;mi++) { // for each method
            	if((rName!=null)&&(rName.length()>0)) {
            		// Keeps the highest method end line per containing class: methods ending at 40
            		// and 75 leave 75. main uses it to size placeholder pages.
            		int cln = meths[mi].lineRangeEnd;
            		Integer rNum = (Integer)ret.lmax.get(rName);
            		if((rNum==null)||(rNum.intValue()<cln)) {
            			ret.lmax.put(rName,new Integer(cln));
            		}
            	}
            	// A method's own class is always one of its homes.
            	ret.homes.addPair(meths[mi].cmethod,cbi); // mark self
                String[] supers = cbi.supers();
                if(supers!=null) {
                    for(int si=0;si<supers.length;si++) { // for each supers name
                        CBody cs = (CBody)cList.get(supers[si]);
                        if((cs!=null)&&(cs.isInterface||cs.canBeReferer(cList,meths[mi].cmethod))) {
                            // super must also implement same method if we are to work through it
                            ret.homes.addPair(meths[mi].cmethod,cs); // register
                        }
                    }
                }
                String[] subs = cbi.subs();
                if(subs!=null) {
                    for(int si=0;si<subs.length;si++) { // for each sub name
                        // Subclasses are added under the same canBeReferer test as supers, but
                        // unlike supers an interface is not taken without that test. A call
                        // through a supertype can then be attributed to overriding bodies in
                        // subclasses.
                        CBody cs = (CBody)cList.get(subs[si]);
                        if((cs!=null)&&(cs.canBeReferer(cList,meths[mi].cmethod))) {
                            ret.homes.addPair(meths[mi].cmethod,cs); // register
                        }
                    }
                }
            }
        }
    }
    return ret;
}
  

  /**
   * command line interface
   * uses use and def pairs to make XML pages
   * @param args
   */
  public static void main(String[] args) {
    // Echoes the arguments and the notice before checking them, so even a bad call shows what was
    // received.
    printArgs(args);
    printLicense();
    try {
    	String suffix   = ".xml";
        // Exactly six arguments are needed: destdir, sourcedir, source list file, class prefix,
        // cinitial and class list file.
        if((args==null)||(args.length!=6)) {
            System.out.println("use: sydadex.reachable.AnnotateFile destdir sourcedir slfile cprefix cinitial clfile");
            return;
        }
        String destdir = prepdir(args[0]);
        String sourcedir = prepdir(args[1]);
        String sfname = ReadClasses.fuckFuckingSlashes(args[2]);
        String cprefix = ReadClasses.fuckFuckingSlashes(args[3]);
        String cinitial = ReadClasses.fuckFuckingSlashes(args[4]);
        // An empty or "." cinitial is turned into "", so that ReadClasses.getClassName gets no
        // leading part.
        if((cinitial==null)||(cinitial.length()<=0)||(cinitial.equals("."))) {
        	cinitial = "";
        }
        String cfname = ReadClasses.fuckFuckingSlashes(args[5]);
        
        String sheetname = "source.xsl";
        try {
        	// A failed mkdirs is ignored; if the directory still does not exist, opening the
        	// stylesheet below fails and is reported.
        	File fd = new File(destdir);
        	fd.mkdirs();
        } catch (Exception e) {
        }
        try {
            // The stylesheet is written once as destdir/source.xsl. Each page's processing
            // instruction names it by this relative name, so pages and sheet must stay in the same
            // directory.
            FileOutputStream fo = new FileOutputStream(destdir+sheetname);
            PrintStream p = new PrintStream(fo);
            for(int i=0;i<xslstylesheet.length;i++) {
                p.println(xslstylesheet[i]);
            }
            p.flush();

            fo.close();
        } catch (Exception e) {
            System.out.println("caught: " + e);
        }
        // get source file names
        String[] snList = RSearch.readNames(sfname);
        // Stops when the source list is missing or empty.
        if((snList==null)||(snList.length<=0)) {
            System.out.println("no source");
            return;
        }
        for(int i=0;i<snList.length;i++) {
        	snList[i] = ReadClasses.fuckFuckingSlashes(snList[i]);
        }
        // get class file names
        String[] cnList = RSearch.readNames(cfname);
        // Stops when the class list is missing or empty.
        if((cnList==null)||(cnList.length<=0)) {
            System.out.println("no class files");
            return;
        }
        for(int i=0;i<cnList.length;i++) {
        	cnList[i] = ReadClasses.fuckFuckingSlashes(cnList[i]);
        }
        // read classes
        Set universe = new TreeSet();
        // The name set gathers class names from both lists after ReadClasses.stripDollar, and
        // lookupClasses is given it with the class files.
        for(int i=0;i<snList.length;i++) {
        	String key = ReadClasses.stripDollar(ReadClasses.getClassName(sourcedir,cinitial,snList[i]));
        	if(key!=null) {
        		universe.add(key);
        	}
        }
        for(int i=0;i<cnList.length;i++) {
        	String key = ReadClasses.stripDollar(ReadClasses.getClassName(cprefix,cinitial,cnList[i]));
        	if(key!=null) {
        		universe.add(key);
        	}
        }
        Map cList = ReadClasses.lookupClasses(cprefix,cinitial,cnList,true,universe);
        // Stops when no class could be loaded.
        if(cList==null||cList.isEmpty()) {
            System.out.println("no classes");
            return;
        }
        // add up relations
        CBody.addAllRelns(cList);
        
        // index source files
        Map snSet = new TreeMap();
        // Maps each class name to its source file, leaving out fundamental classes. A later file
        // with the same name replaces the earlier one, and the TreeMap writes pages in name order.
        if(snList!=null) {
            for(int si=0;si<snList.length;si++) {
                String sFile = snList[si];
                String rName = ReadClasses.getClassName(sourcedir,cinitial,sFile);
                rName = ReadClasses.stripDollar(rName);
                if((rName!=null)&&(rName.length()>0)&&(!ReadClasses.isFundementalClass(rName))) {
                	snSet.put(rName,sFile);
                }
            }
        }
        // build definition map
        CHReturn chr = computeHomes(cList,cinitial);
        MultiMap homes = chr.homes;
        Map lmax = chr.lmax;
        
        // build usage mapping
        TwoWayMultiMap usage = new TwoWayMultiMap(new MLKey[0],new MLKey[0]);
        {
        	// Visits every class body and records each resolved reference from its methods.
        	Iterator ci = cList.entrySet().iterator();
        	while(ci.hasNext()) { // for each class
        		Map.Entry me = (Map.Entry)ci.next();
        		CBody cbi = (CBody)me.getValue();
        		String rName = cbi.containingClass();
        		if((rName==null)||(rName.length()<=0)) {
        			continue;
        		}
        		// Pairs are still recorded for a class with no matching source file, but no page
        		// of its own is written for it.
        		if(!snSet.containsKey(rName)) {
        			System.out.println("warning: class \""+rName+"\" did not come from a source file with a related name.");
        			System.out.println("fname: "+cbi.fName);
        		}
        		CMethodBody[] meths = cbi.methods();
        		if(meths==null) {
        			continue;
        		}
        		for(int mi=0;mi<meths.length;mi++) { // for each method
                    // Each ref carries the referenced method key m and the line number lnum of the
                    // operation.
                    CMethodBody.CMethodRef[] refs = meths[mi].getOrderedOps();
                    if(refs==null) {
                        continue;
                    }
                    for(int ri=0;ri<refs.length;ri++) { // for each ref
                        // find callers
                        MultiMap.ArrayPair defq = homes.get(refs[ri].m);
                        // These are every body registered for the referenced method by
                        // computeHomes, so one call can yield several pairs, one per possible
                        // target.
                        CBody[] defBody = (CBody[])defq.values;
                        if((defBody==null)||(defBody.length<=0)) {
                            continue;
                        }
                        for(int di=0;di<defBody.length;di++) {
                            String uKey = defBody[di].containingClass();
                            if((uKey==null)||(uKey.length()<=0)) {
                                continue;
                            }
                            // Bodies for which lookupMethod returns null are skipped.
                            CMethodBody defMethod = defBody[di].lookupMethod(refs[ri].m.method);
                            if(defMethod==null) {
                                continue;
                            }
                            MLKey key = new MLKey(uKey,new Integer(defMethod.lineRangeStart),defMethod.cmethod);
                            MLKey val = new MLKey(rName,new Integer(refs[ri].lnum),meths[mi].cmethod);
                            // Pairs with a fundamental class on either side are dropped.
                            if(!ReadClasses.isFundementalClass(
                                    defMethod.cmethod.className)&&
                               !ReadClasses.isFundementalClass(
                            	    meths[mi].cmethod.className)) {
                                usage.addPair(key,val);
                            }
                        }
                     }
                }
            }
        }
        // write files
        int refNum = 0;
        // Only classes in the source index get pages; usage pairs may still point at other
        // classes.
        System.out.println("writing files");
        
        Iterator si = snSet.entrySet().iterator();
        while(si.hasNext()) {
            // One try per page, so a failure on one file does not stop the others.
            try {
            Map.Entry sEntry = (Map.Entry)si.next();
            String rName = (String)sEntry.getKey();
            String sFile = (String)sEntry.getValue();
            // read source file
            String[] sourceLines = null;
            if((sFile!=null)&&(sFile.length()>0)) {
                sourceLines = readLines(sFile);
            } else {
                // An empty path is shown as "no file" in the page header.
                sFile = "no file";
            }
            {
            	boolean noFile = false;
            	if((sourceLines==null)||(sourceLines.length<=0)) {
            		noFile = true;
            		System.out.println("no file "+rName+" "+sFile);
            		if(lmax!=null) {
            			Integer rNum = (Integer)lmax.get(rName);
            			if(rNum!=null) {
            				// placeholder lines up to the last known method line
            				sourceLines = new String[rNum.intValue()+2];
            				for(int fi=0;fi<sourceLines.length;fi++) {
            					sourceLines[fi] = "no source file";
            				}
            			}
            		}
            	}
            	// Nothing is written for a class that has neither source nor an lmax entry.
            	if((sourceLines!=null)&&(sourceLines.length>0)) {
                    // make header
                    ProcessingInstruction pi = new ProcessingInstruction("xml-stylesheet","");
                    pi.setValue("type","text/xsl");
                    pi.setValue("href",sheetname);
                    Element root = new Element("sourceroot");
                    Document doc = new Document();
                    doc.addContent(pi);
                    doc.setRootElement(root);
                    Element fnamee = new Element("fname");                    
                    fnamee.setText(sFile);
                    root.addContent(fnamee);
                    Element fkey = new Element("fkey");
                    fkey.setText(rName);
                    root.addContent(fkey);                    
                    Element xlines = new Element("lines");
                    root.addContent(xlines);
                    // The loop starts at -1 to add one extra row, with no linenum or text, whose
                    // key has line -1.
                    for(int i=-1;i<sourceLines.length;i++) {
                       MLKey zkey = null;
                       Element line = new Element("line");
                       if(i>=0) {
                            // Page line numbers are 1-based, matching the line numbers stored in
                            // the usage keys and the "#line" part of ref links.
                            line.setAttribute("linenum",""+(i+1));
                            Element text = new Element("text");
                            text.setText(stompShit(sourceLines[i]));
                            line.addContent(text);
                            // A tab width of 8 is used; the stylesheet expands initialSpace into
                            // that many non-breaking spaces before the text.
                            int nInitialSpace = computeInitialSpace(sourceLines[i],8);
                            line.setAttribute("initialSpace",""+nInitialSpace);
                            // The line key leaves the method null: it orders before, and
                            // equals, every usage key recorded for this file and line, whatever
                            // method it names.
                            zkey = new MLKey(rName,new Integer(i+1),null);
                        } else {
                            zkey = new MLKey(rName,new Integer(-1),null);
                        }
                        xlines.addContent(line);
                        {
                            // Looks the line up as a use site. A hit sets the user attribute,
                            // which the stylesheet uses to colour the line-number cell, and adds a
                            // defroot section listing the pairs.
                            MultiMap.ArrayPair defs = usage.getRightToLeft(zkey);
                            if((defs!=null)&&(defs.keys.length>0)) {
                                line.setAttribute("user","1");
                                // refNum is shared by def and use sections and by all pages, so
                                // anchors never repeat within a page. A line with both kinds gets,
                                // for example, def5 then use6.
                                refNum++;
                            	String uRefBase = "#"+defCode+refNum;
                                Element defref = new Element("defref");
                                defref.setText(uRefBase);
                                line.addContent(defref);
                                Element xref = buildXRefElement(defCode,refNum,(MLKey[])defs.keys,(MLKey[])defs.values);
                                root.addContent(xref);
                            }
                        }
                        {
                            // Looks the line up as a definition site, listing its callers; this
                            // side sets no user attribute.
                            MultiMap.ArrayPair users = usage.getLeftToRight(zkey);
                            if((users!=null)&&(users.keys.length>0)) {
                                refNum++;
                                String uRefBase = "#"+useCode+refNum;             
                                Element useref = new Element("useref");
                                useref.setText(uRefBase);
                                line.addContent(useref);
                                Element xref = buildXRefElement(useCode,refNum,(MLKey[])users.keys,(MLKey[])users.values);
                                root.addContent(xref);
                            }
                        }
                    }
                    // Pages are named by class name plus ".xml". Since MLKey file names are
                    // containing class names, a ref link loc.xml#line lands on this page and on
                    // the row anchor named by its linenum.
                    putToFile(destdir+rName+suffix,doc);
                }
            }
            } catch (Exception sez) {
                // The error is printed and the loop goes on to the next entry.
                System.out.println("caught: "+sez);
            }
        }
    } catch (Exception ez) {
        // Errors outside the page loop end the run with a stack trace.
        System.out.println("caught: "+ez);
        ez.printStackTrace();
    }
  }
}
