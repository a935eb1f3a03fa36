/*
 * Drives the ReadClasses, RSearch and AnnotateFile mains with real arguments against the compiled
 * fixtures, then checks either the captured console text or the XML files they write, read back
 * through XPath. Before each test, catchOutput sends both System.out and System.err into one
 * buffer, and releaseOutput puts them back afterwards. The list helper writes each fixture name
 * into a temporary file with a prefix and suffix, so each program gets its list of sources or
 * class files. The paths are relative, so they resolve against the working directory and must
 * reach src/test/java and target/test-classes.
 */
package sydadex.reachable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Runs each program's main as a user would, on the fixture classes in target/test-classes, and
 * reads what it prints or writes.
 */
public class ProgramsTest {
    /**
     * Names are relative to a class root, in slash form with $ for nested classes; list adds the
     * root and extension to each one.
     */
    private static final String[] fixtures = {"Hello", "Hello$Inner", "sydadex/fixture/App",
        "sydadex/fixture/Base", "sydadex/fixture/Circle", "sydadex/fixture/Shape",
        "sydadex/fixture/ShapeChecks", "sydadex/fixture/Square"};

    /**
     * Each test gets a fresh folder, which is removed after the test, so file names never clash
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PrintStream savedOut;
    private PrintStream savedErr;
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty buffer.
     */
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void catchOutput() {
        savedOut = System.out;
        savedErr = System.err;
        // Autoflush lets each println reach the buffer before the test reads it.
        PrintStream p = new PrintStream(out, true);
        System.setOut(p);
        // Errors and warnings land in the same buffer as normal output, which the "error: outname"
        // and "warning" checks rely on.
        System.setErr(p);
    }

    @After
    public void releaseOutput() {
        // Restoring the saved streams keeps the capture from leaking into later tests or the
        // runner's own output.
        System.setOut(savedOut);
        System.setErr(savedErr);
    }

    /** Writes one name a line, each with the given start and ending, and gives the file's path. */
    private String list(String start, String end) throws Exception {
        File f = tmp.newFile();
        FileWriter w = new FileWriter(f);
        for (int i = 0; i < fixtures.length; i++) {
            // For example, a start of "target/test-classes/" and an end of ".class" turn
            // "sydadex/fixture/App" into "target/test-classes/sydadex/fixture/App.class".
            w.write(start + fixtures[i] + end + "\n");
        }
        // Closing flushes the writer, so the program that reads this path sees every line.
        w.close();
        return f.getPath();
    }

    private static String xpath(File f, String expr) throws Exception {
        // The default factory is not namespace aware, which is why the stylesheet check matches
        // elements with local-name().
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        // Evaluating as a string gives "" for an empty node set, and several checks use that to
        // assert that something is absent.
        return XPathFactory.newInstance().newXPath().evaluate(expr, d);
    }

    /** Runs AnnotateFile on every fixture and gives the folder it wrote. */
    private File annotate() throws Exception {
        File dest = new File(tmp.getRoot(), "xref");
        String sources = list("src/test/java/", ".java");
        // The arguments follow the usage line checked below: destdir, sourcedir, slfile, cprefix,
        // cinitial and clfile.
        AnnotateFile.main(new String[] {dest.getPath(), "src/test/java", sources, "test-classes/", ".", list("target/test-classes/", ".class")});
        return dest;
    }

    @Test
    public void readClassesPrintsSupersMethodsAndCalls() {
        ReadClasses.main(new String[] {"sydadex.fixture.App"});
        String s = out.toString();
        assertTrue(s, s.contains("Static Code Analyzer"));
        // The class block gives the container, the class name, then "supers:" with each superclass
        // on its own line, indented one space.
        assertTrue(s, s.contains("container: sydadex.fixture.App\nsydadex.fixture.App\nsupers:\n java.lang.Object\n"));
        // Method lines start with their source line in brackets: a single number, or start...end
        // for a range.
        assertTrue(s, s.contains("\n [9] static void sydadex.fixture.App.helper()\n"));
        // The calls a method makes are listed under it, indented two spaces, in exactly this
        // order.
        assertTrue(s, s.contains(" [5...7] static void sydadex.fixture.App.main(java.lang.String[])\n"
            + "  java.io.PrintStream.println(java.lang.String)\n"
            + "  java.lang.System.(java.io.PrintStream)\n"
            + "  sydadex.fixture.Base.describe()\n"
            + "  sydadex.fixture.Square.<init>(double)\n"));
    }

    @Test
    public void rsearchWithNoArgumentsPrintsItsStylesheet() throws Exception {
        // With no arguments, RSearch prints its stylesheet; the test saves that text to a file so
        // it can be parsed as XML.
        RSearch.main(new String[0]);
        File f = tmp.newFile("report.xsl");
        FileWriter w = new FileWriter(f);
        w.write(out.toString());
        w.close();
        assertEquals("reportsection", xpath(f, "/*/*[local-name()='template'][2]/@match"));
    }

    @Test
    public void rsearchReportsWhatIsNotReachedFromMainAndTests() throws Exception {
        File f = new File(tmp.getRoot(), "report.xml");
        String classes = list("target/test-classes/", ".class");
        RSearch.main(new String[] {"test-classes/", "sydadex.fixture", classes, "report.xsl", f.getPath()});
        // The root comment repeats the prefix, the initial package and the list-file path that
        // were passed in.
        assertEquals("prefix: \"test-classes/\", initial: \"sydadex.fixture\", file=\"" + classes + "\"", xpath(f, "/root/comment"));
        // The text is empty after the last bar, so no fourth section has a comment; the three
        // sections are main, test, and both.
        assertEquals("from main|from test|from main and test|",
            xpath(f, "concat(/root/reportsection[1]/comment, '|', /root/reportsection[2]/comment, '|', /root/reportsection[3]/comment, '|', /root/reportsection[4]/comment)"));
        String main = "/root/reportsection[comment='from main']";
        // App.helper is defined but never called from main, so it appears exactly once among App's
        // uncalled methods.
        assertEquals("1", xpath(f, "count(" + main + "/notcalled[class/className='sydadex.fixture.App']/annotatedmethod[.//methodName='helper'])"));
        assertEquals("sydadex.fixture.Circle", xpath(f, main + "/notreferenced[1]/class/className"));
        // Square.name() is reached only by dispatch from Base.describe() into the newed Square.
        assertEquals("", xpath(f, main + "/notcalled[class/className='sydadex.fixture.Square']"));
        // Base's uncalled entry does not mention name at all.
        assertTrue(xpath(f, main + "/notcalled[class/className='sydadex.fixture.Base']").indexOf("name") < 0);
    }

    @Test
    public void rsearchRefusesAnOutputNameNotEndingInXml() throws Exception {
        File f = new File(tmp.getRoot(), "report.txt");
        RSearch.main(new String[] {"test-classes/", "sydadex.fixture", list("target/test-classes/", ".class"), "report.xsl", f.getPath()});
        // The bad output name is reported on the captured stream, and no file of that name is
        // created.
        assertTrue(out.toString().startsWith("error: outname: '"));
        assertFalse(f.exists());
    }

    @Test
    public void annotateFileLinksEachUseToItsDefinitionAndBack() throws Exception {
        File dest = annotate();
        assertTrue(new File(dest, "source.xsl").exists());
        for (int i = 0; i < fixtures.length; i++) {
            // Pages are named per outer class, so "Hello$Inner" maps to "Hello.xml", and
            // "sydadex/fixture/Square" maps to "sydadex.fixture.Square.xml".
            String page = ReadClasses.stripDollar(fixtures[i].replace('/', '.')) + ".xml";
            assertTrue(page, new File(dest, page).exists());
        }
        // App line 6 calls Base.describe(), whose code starts on Base line 6.
        File app = new File(dest, "sydadex.fixture.App.xml");
        // The text after the first character of defref equals code followed by refnum of a
        // defroot, which the next XPath matches on.
        String def = xpath(app, "//line[@linenum=6]/defref").substring(1);
        assertEquals("1", xpath(app, "count(//defroot[concat(code, refnum)='" + def + "']//value/ref[loc='sydadex.fixture.Base' and line=6 and .//methodName='describe'])"));
        File base = new File(dest, "sydadex.fixture.Base.xml");
        String use = xpath(base, "//line[@linenum=6]/useref").substring(1);
        assertEquals("1", xpath(base, "count(//useroot[concat(code, refnum)='" + use + "']//value/ref[loc='sydadex.fixture.App' and line=6])"));
    }

    @Test
    public void annotateFileFilesANestedClassWithNoPackageUnderItsOuterClass() throws Exception {
        File hello = new File(annotate(), "Hello.xml");
        // Since stderr is captured too, this also proves that no warning went to the error stream.
        assertFalse(out.toString(), out.toString().contains("warning"));
        // Hello line 4 uses Inner.v(), whose code is on line 2.
        String def = xpath(hello, "//line[@linenum=4]/defref").substring(1);
        // The definition is filed under loc 'Hello', not 'Hello$Inner', because the nested class
        // is placed in its outer class's page.
        assertEquals("1", xpath(hello, "count(//defroot[concat(code, refnum)='" + def + "']//value/ref[loc='Hello' and line=2 and .//methodName='v'])"));
    }

    @Test
    public void annotateFileListsEveryMethodDefinedOnOneLine() throws Exception {
        File hello = new File(annotate(), "Hello.xml");
        // Inner's constructor and v() both sit on line 2, and both are used on line 4.
        String pairs = "//useroot[concat(code, refnum)='" + xpath(hello, "//line[@linenum=2]/useref").substring(1) + "']/uselist/usepair";
        assertEquals("<init>v", xpath(hello, "concat(" + pairs + "[1]/key//methodName, " + pairs + "[2]/key//methodName)"));
    }

    @Test
    public void annotateFileWithWrongArgumentCountPrintsUsage() {
        AnnotateFile.main(new String[] {"xref"});
        // A single argument is not the six that are needed, so the usage line with all six names
        // is printed.
        assertTrue(out.toString().contains("use: sydadex.reachable.AnnotateFile destdir sourcedir slfile cprefix cinitial clfile\n"));
    }
}
