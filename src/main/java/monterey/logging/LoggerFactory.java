/*
 * Wraps the java.util.logging logger named by the class's full name.
 */
package monterey.logging;

public class LoggerFactory {
    public Logger getLogger(Class<?> type) {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }
}
