/*
 * Sample tests giving one pass, one assertion failure and one index error, the last thrown two
 * calls deep to exercise the listeners' stack-trace filtering.
 */
package obbemex.junitrunner;

import org.junit.Assert;
import org.junit.Test;

public class Tests {

    @Test
    public void test1() {
        Assert.assertEquals("5 is 5", 5L, 5L);
    }


    @Test
    public void test2() {
        Assert.assertEquals("42 != 42", 42L, 43L);
    }

    @Test
    public void testArray() {
        int[] a = new int[2];
        foo(a);
    }

    public void foo(int[] a) {
        Assert.assertEquals(0, bar(a));
    }

    public int bar(int[] a) {
        return a[2];
    }



}
