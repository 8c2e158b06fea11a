package biz.c24.io.api.testsuite;

import biz.c24.io.api.Utils;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 *  Runs the Tests 
 */
public class TestRunner {

    private final List<String> classNames = new LinkedList<String>();

    private static Logger log;

    public TestRunner() {
        // Set before any data model class is touched, so externalized validation warnings are kept
        // out of the console.
        System.setProperty("biz.c24.io.api.data.SuppressExternalizedValidationWarnings", "true");
        Utils.DEFAULT_LOG.setLevel(Level.OFF);
        log = Logger.getLogger("C24TestLogger");
        // Same shared-logger guard as in C24Test: the console appender and DEBUG level are added
        // only once per JVM.
        if (log.getLevel() == null) {
            log.addAppender(new ConsoleAppender(new SimpleLayout()));
            log.setLevel(Level.DEBUG);
        }
    }

    /**
     * Set the log level. Using this method will ensure that log config for the
     * logger 'C24TestLogger' is initialised.
     */
    public void setLogLevel(Level level) {
        initLogger();
        log.setLevel(level);
    }

    /**
     * Returns the Logger used by the test runner. Using this method will ensure
     * that log config for the logger 'C24TestLogger' is intialised.
     * 
     * @return Logger
     */
    public Logger getLog() {
        initLogger();
        return log;
    }

    /* Lazily initialise logger if we have not yet used logging */
    private void initLogger() {
        // The constructor always assigns log, so this only matters if the static field has been
        // cleared.
        if (log == null) {
            log = Logger.getLogger("C24TestLogger");
        }
    }

    /**
     * Resolve the test classes and run them
     */
    public void run() {
        Class[] testClasses = resolveTestClasses();
        run(testClasses);
    }

    /**
     * This runs the test classes provided
     * 
     * @return JUnit Result for the test run
     */
    public Result run(Class[] testClasses) {
        Result result = JUnitCore.runClasses(testClasses);
        int runCount = result.getRunCount();
        StringBuilder message = new StringBuilder("\n\n");
        if (result.wasSuccessful()) {
            // Example: a run count of 1 gives "OK (1 test)", and a run count of 3 gives "OK (3
            // tests)".
            message.append("OK (").append(runCount).append(runCount == 1 ? " test)" : " tests)");
        }
        else {
            message.append("FAILURES!").append("\n").append("Tests run: ").append(runCount).append(
                    ",  Failures: ").append(result.getFailureCount());
            for (Failure failure : result.getFailures()) {
                message.append("\n - ").append(failure);
            }
        }
        // The summary is logged at DEBUG, so it is hidden if setLogLevel raised the level above
        // DEBUG.
        log.debug(message);
        return result;
    }

    /**
     * Add a class name to the list of classes to be run.
     */
    public void addClassName(String className) {
        classNames.add(className);
    }

    /**
     * The array keeps the order of addClassName calls, without the classes that failed to load.
     */
    private Class[] resolveTestClasses() {
        List<Class> testClasses = new LinkedList<Class>();
        for (int i = 0; i < classNames.size(); i++) {
            try {
                // A class that fails to load is logged and left out, so the others still run.
                testClasses.add(Class.forName(classNames.get(i)));
            }
            catch (LinkageError e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Error loading test class: " + e.getLocalizedMessage());
                }

            }
            catch (ClassNotFoundException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Error loading test class: " + e.getLocalizedMessage());
                }
            }
        }
        return testClasses.toArray(new Class[testClasses.size()]);
    }

}
