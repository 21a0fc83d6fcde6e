/*
 * Builds a bounded crash report: the title, the error class, then up to eight throwables of the
 * cause chain with their stack frames and up to four suppressed errors each. Output goes through
 * LimitedWriter, which caps characters, and the text is then trimmed until its UTF-8 form fits
 * MAX_BYTES.
 */
package de.evdefen.hausenergie;

import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Turns a startup crash into a compact report of limited size.
 */
final class StartupReport {
    /**
     * Caps characters in the writer and bytes in the final trim.
     */
    static final int MAX_BYTES = 16 * 1024;

    static String format(String title, Throwable original) {
        LimitedWriter output = new LimitedWriter(MAX_BYTES);
        PrintWriter writer = new PrintWriter(output);
        writer.println(title);
        writer.println("Fehler: " + original.getClass().getName());
        writer.println();
        // An identity set stops the walk when a cause repeats, so cyclic chains end.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = original;
        int depth = 0;
        // Frame budget shared by the whole chain: 60 frames in the top error leave 20 for its
        // causes.
        int frames = 80;
        while (current != null && depth++ < 8 && seen.add(current)) {
            if (depth == 1) {
                writer.println(current.getClass().getName()
                        + ": " + limited(current.getMessage(), 1_200));
            } else {
                writer.println("Ursache: " + current.getClass().getName()
                        + ": " + limited(current.getMessage(), 1_200));
            }
            StackTraceElement[] elements = current.getStackTrace();
            int written = Math.min(elements.length, frames);
            for (int index = 0; index < written; index++) {
                writer.println("  bei " + elements[index]);
            }
            frames -= written;
            if (written < elements.length) {
                writer.println("  [weitere Stackframes gekürzt]");
            }
            Throwable[] suppressed = current.getSuppressed();
            for (int index = 0; index < Math.min(4, suppressed.length); index++) {
                writer.println("  Begleitfehler: " + suppressed[index].getClass().getName()
                        + ": " + limited(suppressed[index].getMessage(), 300));
            }
            if (suppressed.length > 4) {
                writer.println("  [weitere Begleitfehler gekürzt]");
            }
            current = current.getCause();
        }
        // A remaining throwable means the depth limit or a cycle ended the walk.
        if (current != null) {
            writer.println("[weitere oder zyklische Ursachen gekürzt]");
        }
        writer.flush();
        String value = output.value();
        int characters = value.length();
        // Each pass cuts about a quarter of the byte excess in characters, at least one; 16,400
        // bytes cuts 4 characters and checks again.
        while (value.substring(0, characters)
                .getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            characters = Math.max(0, characters
                    - Math.max(1, (value.substring(0, characters)
                    .getBytes(StandardCharsets.UTF_8).length - MAX_BYTES) / 4));
            // Avoids ending on half of a surrogate pair.
            if (characters > 0 && Character.isHighSurrogate(value.charAt(characters - 1))) {
                characters--;
            }
        }
        return value.substring(0, characters);
    }

    /**
     * Null becomes empty; a 1,500-character message keeps 1,200 characters plus " …".
     */
    private static String limited(String value, int maximum) {
        if (value == null) return "";
        return value.length() <= maximum
                ? value : value.substring(0, maximum) + " …";
    }

    /**
     * Silently drops characters beyond the maximum count.
     */
    private static final class LimitedWriter extends Writer {
        private final StringBuilder builder = new StringBuilder();
        private final int maximum;

        LimitedWriter(int maximum) {
            this.maximum = maximum;
        }

        @Override
        public void write(char[] buffer, int offset, int length) {
            int room = maximum - builder.length();
            if (room <= 0) return;
            builder.append(buffer, offset, Math.min(length, room));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        String value() {
            return builder.toString();
        }
    }
}
