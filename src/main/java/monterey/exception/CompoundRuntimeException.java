package monterey.exception;

import com.google.common.collect.Iterables;

import java.util.List;

/**
 * Reports several failures at once: the first is the cause, so a caller walking the cause chain
 * sees it; the rest are suppressed.
 */
public class CompoundRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CompoundRuntimeException(String msg, List<? extends Throwable> causes) {
        // An empty list gives a null cause and nothing suppressed.
        super(msg, Iterables.getFirst(causes, null));
        // The first is already the cause, so it is skipped here.
        for (Throwable other : Iterables.skip(causes, 1)) {
            addSuppressed(other);
        }
    }
}
