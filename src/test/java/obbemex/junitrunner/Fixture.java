/*
 * Gives the runner one test per outcome: a pass, a failed string comparison with output on both
 * streams, a foreign exception, a skipped test and a class whose setup throws.
 */
package obbemex.junitrunner;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Run by MainTest through Main only; its name keeps Surefire from running it by itself.
 */
public class Fixture {

    @Test
    public void passes() {
        System.out.println("passes wrote this");
    }

    @Test
    public void comparesStrings() {
        System.out.println("to stdout");
        System.err.println("to stderr");
        // The message and both strings reappear in the JSON report's error, expectedResult and
        // actualResult fields.
        Assert.assertEquals("greeting", "Hallo", "Hello");
    }

    @Test
    public void throwsOther() {
        throw new IllegalStateException("kaputt");
    }

    @Ignore
    @Test
    public void ignored() {
    }

    public static class SetupFails {
        @BeforeClass
        public static void setUp() {
            throw new IllegalStateException("setup");
        }

        @Test
        public void neverRuns() {
        }
    }
}
