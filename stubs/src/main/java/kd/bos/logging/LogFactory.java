// Stand-in for the host platform: loggers, written through java.util.logging (debug and info at FINE).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message) {
                // Info is written at FINE, below the INFO level that java.util.logging shows by
                // default, so these messages stay hidden unless FINE is enabled.
                logger.fine(message);
            }

            public void debug(String message) {
                logger.fine(message);
            }

            public void debug(String format, Object... args) {
                logger.log(Level.FINE, format, args);
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void error(String message) {
                logger.severe(message);
            }
        };
    }
}
