package com.evvavio;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Collects what the native stand-in prints through System.out, while still printing it. */
public final class NativeOutput {
    private static final PrintStream ORIGINAL = System.out;
    private static ByteArrayOutputStream captured;

    private NativeOutput() {
    }

    public static void start() {
        captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true) {
            @Override
            public void println(String line) {
                super.println(line);
                ORIGINAL.println(line);
            }
        });
    }

    public static String text() {
        return captured.toString();
    }

    /** The argument text of the last call of that native method, or null. */
    public static String lastCall(String name) {
        String text = text();
        int start = text.lastIndexOf(name + "(");
        return start < 0 ? null : text.substring(start + name.length() + 1, text.indexOf(")\n", start));
    }
}
