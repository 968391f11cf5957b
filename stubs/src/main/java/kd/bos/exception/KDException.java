// Stand-in for the host platform (not the real API): the platform's unchecked exception.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    /** The message with "{0}", "{1}" ... filled by MessageFormat; unchanged without arguments. */
    public KDException(String message, Object... args) {
        super(args == null || args.length == 0 ? message : MessageFormat.format(message, args));
    }

    public KDException(Throwable cause, String message) {
        super(message, cause);
    }
}
