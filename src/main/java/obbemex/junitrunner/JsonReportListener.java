/*
 * Records each test's outcome along with what it wrote to System.out and System.err. When the run
 * ends, it writes all of this as pretty-printed JSON to the file given to the constructor.
 * testStarted sends both system streams into recorders that still forward to the console, creates
 * a TestResult and appends it to results. testFailure then fills in that same entry, and
 * testFinished restores the original streams. currentTest and the two recorder logs are shared
 * across these callbacks, so entries are correct only when JUnit calls them in the order started,
 * failure, finished.
 */
package obbemex.junitrunner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.ComparisonFailure;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

class JsonReportListener extends RunListener {
    private final String filename;
    /**
     * Captured at construction, before any redirection, so the listener's own progress messages
     * reach the console and are not recorded as test output.
     */
    private final PrintStream stdOut = System.out;
    private final PrintStream stdErr = System.err;
    /**
     * Both recorders wrap the console streams as they were at construction. They are reused for
     * every test, and their logs are cleared for each one.
     */
    private final RecordingOutputStream outContent = new RecordingOutputStream(System.out);
    private final RecordingOutputStream errContent = new RecordingOutputStream(System.err);
    private TestResult currentTest;
    private List<TestResult> results = new ArrayList<>();

    public JsonReportListener(String filename) {
        this.filename = filename;
    }

    @Override
    public void testRunFinished(Result result) throws Exception {
        JunitResult ju = new JunitResult(result.getRunCount(), result.getFailureCount(), result.getRunTime(), results);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String json = gson.toJson(ju);
        // Files.write with default options creates the file or truncates an existing one; an I/O
        // failure propagates out of the listener.
        Files.write(Paths.get(filename), json.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void testFailure(Failure failure) throws Exception {
        // A failure of the class itself (@BeforeClass, @AfterClass) comes without testStarted, so it
        // gets an entry of its own with nothing recorded.
        if (currentTest == null || !currentTest.name.equals(failure.getTestHeader())) {
            currentTest = new TestResult(failure.getTestHeader());
            results.add(currentTest);
            outContent.resetLog();
            errContent.resetLog();
        }
        // currentTest is the same object already added to results, so these updates appear in the
        // report.
        currentTest.success = false;
        // A snapshot taken at failure time; output written after this point and before
        // testFinished is not added to the entry.
        currentTest.stdout = outContent.toString(StandardCharsets.UTF_8.name());
        currentTest.stderr = errContent.toString(StandardCharsets.UTF_8.name());

        Throwable exception = failure.getException();
        // The ComparisonFailure branch must come before the AssertionError branch, because
        // ComparisonFailure is an AssertionError and would otherwise lose its expected and actual
        // values.
        if (exception instanceof IndexOutOfBoundsException) {
            currentTest.error = "Index out of bounds: " + exception.getMessage();
        } else if(exception instanceof ComparisonFailure) {
            ComparisonFailure cf = (ComparisonFailure) exception;
            currentTest.error = cf.getMessage();
            currentTest.expectedResult = cf.getExpected();
            currentTest.actualResult = cf.getActual();
        } else if (exception instanceof AssertionError) {
            currentTest.error = exception.getMessage();
        } else {
            currentTest.error = exception.getClass().getSimpleName() + ": " + failure.toString();
        }
        StringBuilder stacktraceString = new StringBuilder();
        for (StackTraceElement s : exception.getStackTrace()) {
            if (!s.getClassName().startsWith("org.junit")) {
                if (s.getClassName().startsWith("sun.reflect") || s.getClassName().startsWith("jdk.internal.reflect")) {
                    break;
                }
                stacktraceString.append(" ... in ").append(s.getClassName()).append(".").append(s.getMethodName()).append(" line ").append(s.getLineNumber()).append("\n");
            }
        }
        currentTest.stackTrace = stacktraceString.toString();

        stdOut.println("Test failed:");
        stdOut.println(currentTest.error);
        stdOut.println(currentTest.stackTrace);
    }

    public void testFinished(Description description) throws Exception {
        // Restores the real streams; the next testStarted installs new PrintStreams over the same
        // recorders.
        System.setOut(stdOut);
        System.setErr(stdErr);
        stdOut.println("Finished test " + description.getMethodName() + ".");
    }

    public void testStarted(Description description) throws Exception {
        System.setOut(new PrintStream(outContent));
        System.setErr(new PrintStream(errContent));

        stdOut.println("Starting test " + description.getMethodName() + " ...");
        // Cleared after redirection so the entry's output starts empty.
        outContent.resetLog();
        errContent.resetLog();
        // The display name is what testFailure compares with getTestHeader to match a failure to
        // this entry.
        currentTest = new TestResult(description.getDisplayName());
        currentTest.testClass = description.getTestClass().getSimpleName();
        currentTest.methodName = description.getMethodName();
        results.add(currentTest);
    }

    /**
     * Ignored tests add no entry to results.
     */
    public void testIgnored(Description description) throws Exception {

    }

    /**
     * Gson serializes fields directly, private ones included, so these field names become the
     * top-level JSON keys; time holds the run time in milliseconds.
     */
    static class JunitResult {
        public JunitResult(int numTests, int failedTests, double time, List<TestResult> results) {
            this.numTests = numTests;
            this.failedTests = failedTests;
            this.time = time;
            this.results = results;
        }

        int numTests;
        int failedTests;
        double time;
        private List<TestResult> results;
    }

    /**
     * Gson leaves out null fields by default, so a passing test has no error, stackTrace, stdout
     * or stderr keys.
     */
    static class TestResult {
        public String testClass;
        public String methodName;
        public String stackTrace;
        public String stdout;
        public String stderr;

        public TestResult(String name) {
            this.name = name;
        }

        String name;
        /**
         * Starts true; only testFailure sets it to false.
         */
        boolean success = true;
        String error;
        String expectedResult;
        String actualResult;
    }
}
