package monterey.util;

import com.google.common.base.Throwables;

public class Throwables2 {
    /**
     * Returns the first throwable of the given type in the cause chain of t (t itself included),
     * or null when there is none.
     */
    public static <T extends Throwable> T getFirstThrowableOfType(Throwable t, Class<T> type) {
        // Walks t, its cause, that cause's cause and so on; the outermost match wins.
        for (Throwable cause : Throwables.getCausalChain(t)) {
            if (type.isInstance(cause)) {
                return type.cast(cause);
            }
        }
        return null;
    }
}
