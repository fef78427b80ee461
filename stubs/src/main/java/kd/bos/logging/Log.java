// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    /** Fills each {} of the format with the next argument. */
    default void info(String format, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(format, from, at).append(arg);
            from = at + 2;
        }
        info(text.append(format.substring(from)).toString());
    }
}
