package dalrono.simplyscan.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static access to the app's preferences; setup must run before any other call. Every put is
 * saved at once.
 */
public class PrefManager {

    // The names are joined by '|', which fileNameIsValid refuses in a document name
    private static final String DOCUMENT_NAMES_KEY = "document_names";

    private static SharedPreferences preferences;

    public static void setup(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    // A new mutable list of the stored document names in their stored order, empty when none
    public static List<String> getDocumentNames() {
        String names = getString(DOCUMENT_NAMES_KEY, "");
        List<String> returnList = new ArrayList<>();
        if (!names.isEmpty())
            returnList.addAll(Arrays.asList(names.split("\\|")));
        return returnList;
    }

    public static void saveDocumentNames(List<String> names) {
        putString(DOCUMENT_NAMES_KEY, TextUtils.join("|", names));
    }
}
