package pending;

/**
 * A decoded file that waits for the storage permission before it is saved.
 */
public final class PendingSave {
    public final String fileName;
    public final byte[] content;

    public PendingSave(String fileName, byte[] content) {
        this.fileName = fileName;
        this.content = content;
    }
}
