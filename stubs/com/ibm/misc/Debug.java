/*
 * Stand-in for the outside class com.ibm.misc.Debug: method tracing. getInstance gives a tracer
 * only for a name that java.security.debug turns on (java.base's sun.security.util.Debug), else null.
 */
package com.ibm.misc;

public class Debug {
    private final sun.security.util.Debug out;

    private Debug(sun.security.util.Debug out) {
        this.out = out;
    }

    public static Debug getInstance(String name) {
        sun.security.util.Debug out = sun.security.util.Debug.getInstance(name);
        return out == null ? null : new Debug(out);
    }

    public void entry(long type, String source, String method) {
        out.println(source + "." + method + " entry");
    }

    public void entry(long type, String source, String method, Object argument) {
        out.println(source + "." + method + " entry " + text(argument));
    }

    public void entry(long type, String source, String method, Object first, Object second) {
        out.println(source + "." + method + " entry " + text(first) + ", " + text(second));
    }

    public void exit(long type, String source, String method) {
        out.println(source + "." + method + " exit");
    }

    public void exit(long type, String source, String method, Object result) {
        out.println(source + "." + method + " exit " + text(result));
    }

    public void text(long type, String source, String method, String message) {
        out.println(source + "." + method + " " + message);
    }

    public void exception(long type, String source, String method, Throwable thrown) {
        out.println(source + "." + method + " exception " + thrown);
    }

    private static String text(Object value) {
        if (value instanceof Object[]) {
            return java.util.Arrays.deepToString((Object[]) value);
        }
        return value instanceof byte[] ? sun.security.util.Debug.toString((byte[]) value) : String.valueOf(value);
    }
}
