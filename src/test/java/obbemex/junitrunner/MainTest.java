/*
 * Runs Main in-process against the Tests and Fixture classes and checks both report formats:
 * console text, caught by swapping System.out for a buffer around each test, and a JSON file
 * written to a temporary folder and parsed with Gson. Exact wording, counts and captured output
 * are pinned, so listener changes must be matched here.
 */
package obbemex.junitrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    /**
     * Expected frame chain of Tests.testArray, shared by the console check and the JSON stackTrace
     * check, so both formats must render it identically.
     */
    private static final String TEST_ARRAY_CHAIN = " ... in obbemex.junitrunner.Tests.bar line 31\n"
            + " ... in obbemex.junitrunner.Tests.foo line 26\n"
            + " ... in obbemex.junitrunner.Tests.testArray line 22\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Taken when the instance is built, before captureConsole swaps the stream, so restoreConsole
     * can put the real console back.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    @Before
    public void captureConsole() throws Exception {
        // Autoflush makes every println land in captured before run reads it back as UTF-8.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
    }

    @After
    public void restoreConsole() {
        System.setOut(console);
    }

    /**
     * Returns everything printed to System.out since the test started, not just this call's
     * output.
     */
    private String run(String... args) throws Exception {
        Main.main(args);
        return captured.toString("UTF-8");
    }

    @Test
    public void consoleReportShowsEachTestAndTheSummary() throws Exception {
        // Six tests count here: the three Fixture tests that run, since the ignored one is
        // reported but not counted, plus those of Tests; four of them fail.
        String out = run("obbemex.junitrunner.Tests", "obbemex.junitrunner.Fixture");

        assertTrue(out, out.contains("Failed: testArray(obbemex.junitrunner.Tests): Index out of bounds: "
                + "Index 2 out of bounds for length 2\n" + TEST_ARRAY_CHAIN + "\n"));
        assertTrue(out, out.contains("Failed: comparesStrings(obbemex.junitrunner.Fixture): "
                + "greeting expected:<H[a]llo> but was:<H[e]llo>\n ... in obbemex.junitrunner.Fixture.comparesStrings line 22\n\n"));
        assertTrue(out, out.contains("Failed: throwsOther(obbemex.junitrunner.Fixture): kaputt\n"));
        assertTrue(out, out.contains("Passed test obbemex.junitrunner.Tests.test1\n"));
        assertTrue(out, out.contains("Passed test obbemex.junitrunner.Fixture.passes\n"));
        assertFalse(out, out.contains("Passed test obbemex.junitrunner.Tests.test2"));
        assertTrue(out, out.contains("Ignoring test obbemex.junitrunner.Fixture.ignored\n"));
        assertTrue(out, out.contains("4 von 6 Tests fehlgeschlagen.\n"));
    }

    @Test
    public void consoleReportOfARunWithoutFailures() throws Exception {
        // With no classes nothing runs or fails, so the success summary comes first.
        assertTrue(run().startsWith("0 Tests erfolgreich ausgeführt!\nZeit: "));
    }

    @Test
    public void jsonReportHoldsEachTestThatRan() throws Exception {
        File file = new File(folder.getRoot(), "report.json");
        // SetupFails adds a failure from its class setup, so its neverRuns test never starts.
        String out = run("--json", file.getPath(), "obbemex.junitrunner.Tests", "obbemex.junitrunner.Fixture",
                "obbemex.junitrunner.Fixture$SetupFails");
        JsonObject report = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();

        // The setup failure counts as a failure but not as a test: six tests as in the console
        // run, five failures, and seven results with that class entry last, at index six.
        assertEquals(6, report.get("numTests").getAsInt());
        assertEquals(5, report.get("failedTests").getAsInt());
        assertEquals(7, report.getAsJsonArray("results").size());

        JsonObject setup = report.getAsJsonArray("results").get(6).getAsJsonObject();
        assertEquals("IllegalStateException: obbemex.junitrunner.Fixture$SetupFails: setup", setup.get("error").getAsString());
        // Nothing was printed before setUp threw, so its captured output is empty.
        assertEquals("", setup.get("stdout").getAsString());

        JsonObject testArray = result(report, "testArray");
        assertEquals("Index out of bounds: Index 2 out of bounds for length 2", testArray.get("error").getAsString());
        assertEquals(TEST_ARRAY_CHAIN, testArray.get("stackTrace").getAsString());

        JsonObject test2 = result(report, "test2");
        assertEquals("42 != 42 expected:<42> but was:<43>", test2.get("error").getAsString());
        // An int mismatch leaves out expectedResult; only the string comparison below fills it.
        assertFalse(test2.has("expectedResult"));

        JsonObject compared = result(report, "comparesStrings");
        assertFalse(compared.get("success").getAsBoolean());
        assertEquals("Fixture", compared.get("testClass").getAsString());
        assertEquals("greeting expected:<H[a]llo> but was:<H[e]llo>", compared.get("error").getAsString());
        assertEquals("Hallo", compared.get("expectedResult").getAsString());
        assertEquals("Hello", compared.get("actualResult").getAsString());
        // Each entry carries what its own test wrote to each stream.
        assertEquals("to stdout\n", compared.get("stdout").getAsString());
        assertEquals("to stderr\n", compared.get("stderr").getAsString());

        // Unlike testArray, whose error has its own wording, this error puts the exception's
        // simple class name before the description and message.
        assertEquals("IllegalStateException: throwsOther(obbemex.junitrunner.Fixture): kaputt",
                result(report, "throwsOther").get("error").getAsString());
        assertTrue(result(report, "passes").get("success").getAsBoolean());

        // In JSON mode test output still reaches the console, but no per-test Passed lines do.
        assertTrue(out, out.contains("passes wrote this\n"));
        assertTrue(out, out.contains("to stdout\n"));
        assertFalse(out, out.contains("Passed test"));
    }

    /**
     * Returns the first result whose methodName matches; throwing AssertionError makes a missing
     * entry fail the calling test.
     */
    private static JsonObject result(JsonObject report, String methodName) {
        JsonArray results = report.getAsJsonArray("results");
        for (JsonElement result : results) {
            if (result.getAsJsonObject().get("methodName").getAsString().equals(methodName)) {
                return result.getAsJsonObject();
            }
        }
        throw new AssertionError("no result for " + methodName);
    }
}
