/*
 * Holds one shared file as Base64 data plus its MIME type and file name, with value-style
 * equality, hashing and text. The constructor rejects a null base64 through Kotlin's parameter
 * check.
 */
package app.web;

import kotlin.jvm.internal.Intrinsics;

public final class SharedPayload {

    public final String base64;
    public final String mime;
    public final String fileName;

    public SharedPayload(String base64, String mime, String fileName) {
        Intrinsics.checkNotNullParameter(base64, "base64");
        this.base64   = base64;
        this.mime     = mime;
        this.fileName = fileName;
    }

    /**
     * Two payloads are equal when all three fields match. Intrinsics.areEqual treats two nulls as
     * equal.
     */
    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SharedPayload)) return false;
        SharedPayload o = (SharedPayload) other;
        return Intrinsics.areEqual(this.base64, o.base64) && Intrinsics.areEqual(this.mime, o.mime) && Intrinsics.areEqual(this.fileName, o.fileName);
    }

    @Override public final int hashCode() {
        int result = base64.hashCode();
        result = result * 31 + mime.hashCode();
        result = result * 31 + fileName.hashCode();
        return result;
    }

    /**
     * The output includes the whole base64 string, so it grows with the file's size.
     */
    @Override public final String toString() {
        return "SharedPayload(base64=" + base64 + ", mime=" + mime + ", fileName=" + fileName + ")";
    }
}
