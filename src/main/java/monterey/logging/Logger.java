package monterey.logging;

import java.util.logging.Level;

/**
 * Logs over java.util.logging (debug is FINE). A message is a String.format pattern only when
 * arguments are given; otherwise it is logged as it is.
 */
public class Logger {
    private final java.util.logging.Logger delegate;

    /**
     * Package-private: instances come from LoggerFactory.
     */
    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void debug(String msg, Object... args) {
        log(Level.FINE, null, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, null, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, null, msg, args);
    }

    public void warn(Throwable t, String msg, Object... args) {
        log(Level.WARNING, t, msg, args);
    }

    public void error(Throwable t, String msg, Object... args) {
        log(Level.SEVERE, t, msg, args);
    }

    private void log(Level level, Throwable t, String msg, Object... args) {
        // Checked first, so String.format runs only when the level is enabled.
        if (delegate.isLoggable(level)) {
            // A message holding a literal percent sign is safe only when no arguments are passed,
            // since only then is it left unformatted.
            delegate.logp(level, delegate.getName(), null, (args.length > 0) ? String.format(msg, args) : msg, t);
        }
    }
}
