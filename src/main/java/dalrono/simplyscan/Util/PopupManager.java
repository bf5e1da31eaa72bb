package dalrono.simplyscan.Util;

import dalrono.simplyscan.Activities.MainActivity;

public class PopupManager {

    public static final int showPopupAtCount = 16;

    public static void showPopup(MainActivity activity, boolean proPermissions) {
        //sets the count, and loads user's rating knowledge
        int count = PrefManager.getInt("popup_count", 0);
        PrefManager.putInt("popup_count", count + 1);
        boolean rated = PrefManager.getBoolean("app_rated", false);
        //users without pro get the go pro dialog, alternating with the rate dialog until they have rated
        if (count != 0 && count % showPopupAtCount == 0) {
            if ((!proPermissions && count % (2 * showPopupAtCount) != 0) || (!proPermissions && rated)) {
                MainActivity.showWhyGoProDialog(activity, true);
            } else if (!rated) {
                activity.showRateDialog();
            }
        }
    }
}
