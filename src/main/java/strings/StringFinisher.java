package strings;

public final class StringFinisher {
    private StringFinisher() {}

    // Appends both parts and returns the whole text.
    public static String finish(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
