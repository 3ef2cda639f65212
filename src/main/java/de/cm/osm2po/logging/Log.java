package de.cm.osm2po.logging;

/**
 * Writes each message as one line on standard error, led by its level. The higher the level, the
 * more important the message.
 */
public class Log {

    private static final int LEVEL_PROGRESS = 2;
    private static final int LEVEL_NOTE = 4;
    private static final int LEVEL_INFO = 6;
    private static final int LEVEL_WARN = 8;

    public Log() {
    }

    public void progress(String msg) {
        log(msg, LEVEL_PROGRESS, null);
    }

    public void note(String msg) {
        log(msg, LEVEL_NOTE, null);
    }

    public void info(String msg) {
        log(msg, LEVEL_INFO, null);
    }

    public void warn(String msg) {
        log(msg, LEVEL_WARN, null);
    }

    /**
     * A non-null t adds its stack trace below the message.
     */
    public void log(String msg, int level, Throwable t) {
        System.err.println("[" + level + "] " + msg);
        if (null != t) {
            t.printStackTrace();
        }
    }
}
