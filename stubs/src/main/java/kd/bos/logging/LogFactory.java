// Stand-in for the host platform's log factory: logs go to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return message -> System.err.println("INFO " + name + ": " + message);
    }
}
