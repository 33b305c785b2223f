package obbemex.junitrunner;

import org.junit.runner.JUnitCore;

public class Main {

    /**
     * Usage: [--json FILE] CLASS... ; with --json the report goes to FILE, else to the console.
     */
    public static void main(String[] args) throws Exception {
        JUnitCore core = new JUnitCore();
        int first = 0;
        if (args.length > 1 && args[0].equals("--json")) {
            core.addListener(new JsonReportListener(args[1]));
            first = 2;
        }
        else {
            core.addListener(new ConsoleListener());
        }
        Class<?>[] classes = new Class<?>[args.length - first];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = Class.forName(args[first + i]);
        }
        core.run(classes);
    }
}
