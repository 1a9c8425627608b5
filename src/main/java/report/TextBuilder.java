package report;

public final class TextBuilder {
    // Appends the value to the pending section line, copies that line plus lineEnd into builder,
    // and starts a new line with the next subject.
    public static StringBuilder appendSection(StringBuilder sectionNameBuilder, String sectionName, StringBuilder builder, String lineEnd, String nextSubject) {
        // Mutates the caller's builder; a null sectionName appends "null". Example: "Package : "
        // plus "app" writes "Package : app\n".
        sectionNameBuilder.append(sectionName);
        builder.append(sectionNameBuilder.toString());
        builder.append(lineEnd);

        return new StringBuilder().append(nextSubject);
    }
}
