package dalrono.simplyscan.Util;

/**
 * Callers still build their message arguments, such as concatenated strings, even though nothing
 * is written.
 */
public class MyLog {

    private static String LOG_TAG = "sscan";

    private static final boolean LOGGING_ENABLED = false;

    //logging is disabled, so these do nothing
    public static void i(Object m) {
    }

    public static void e(Object m) {
    }

    public static void d(Object m) {
    }
}
