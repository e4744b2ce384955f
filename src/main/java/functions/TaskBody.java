package functions;

/**
 * Work that a TaskThread runs off the UI thread.
 */
public interface TaskBody {
    Object execute();
}
