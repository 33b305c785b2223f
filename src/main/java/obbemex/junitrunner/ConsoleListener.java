/*
 * Prints JUnit run progress to standard output: each failure shows its header and a trimmed stack
 * trace, each test that finishes without a failure gets a pass line, and the end of the run prints
 * a count summary and the elapsed time. The currentTestPassed flag links testStarted, testFailure
 * and testFinished. It depends on JUnit calling them in that order for each test.
 */
package obbemex.junitrunner;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

class ConsoleListener extends RunListener {
    boolean currentTestPassed = true;

    @Override
    public void testRunFinished(Result result) throws Exception {
        // Plural suffix for "Test": empty only when exactly one test ran, "s" otherwise, zero
        // included.
        String s = result.getRunCount() == 1 ? "" : "s";
        if (result.wasSuccessful()) {
            System.out.println(result.getRunCount() + " Test" + s + " erfolgreich ausgeführt!");
        }
        else {
            System.out.println(result.getFailureCount() + " von " + result.getRunCount() + " Test" + s + " fehlgeschlagen.");
        }
        System.out.println("Zeit: " + result.getRunTime() + "ms");
    }

    @Override
    public void testFailure(Failure failure) throws Exception {
        // Cleared here so that testFinished, which is called after this for the same test, skips
        // the pass line.
        currentTestPassed = false;

        Throwable exception = failure.getException();
        if (exception instanceof IndexOutOfBoundsException) {
            System.out.println("Failed: " + failure.getTestHeader() + ": Index out of bounds: " + exception.getMessage());
        }
        else {
            System.out.println("Failed: " + failure);
        }
        // Frames from org.junit are skipped, and the walk stops at the first reflection frame, so
        // only the test's own call chain is printed (for example bar, foo, testArray).
        for (StackTraceElement s : exception.getStackTrace()) {
            if (!s.getClassName().startsWith("org.junit")) {
                if (s.getClassName().startsWith("sun.reflect") || s.getClassName().startsWith("jdk.internal.reflect")) {
                    break;
                }
                System.out.println(" ... in " + s.getClassName() + "." + s.getMethodName() + " line " + s.getLineNumber());
            }
        }
        System.out.println();
    }

    public void testFinished(Description description) throws Exception {
        if (currentTestPassed) {
            System.out.println("Passed test " + description.getClassName() + "." + description.getMethodName());
            System.out.println();
        }
    }

    public void testStarted(Description description) throws Exception {
        // Reset for each test; without this, one failure would suppress every later pass line.
        currentTestPassed = true;
    }

    public void testIgnored(Description description) throws Exception {
        System.out.println("Ignoring test " + description.getClassName() + "." + description.getMethodName());
        System.out.println();
    }

}
