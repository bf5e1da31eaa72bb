/*
 * Tests of the main activity's Pro behaviour: the menu entries that lead to the store and to a
 * mail chooser, the go-Pro and rate popups driven by a stored launch counter, unlocking Pro while
 * a key package with the matching signature is installed, back on the main list, and the ad shown
 * when the user comes back to the app. Launch counts are set through preferences before each
 * launch, and relaunchWithPopupCount destroys the current activity first so that a fresh one reads
 * the new count. recordAds swaps the activity's private ad mediator for one that only records
 * calls.
 */
package dalrono.simplyscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.fungamesandapps.admediator.AdMediator;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import dalrono.simplyscan.Activities.MainActivity;

public class ProTest extends AppTest {

    @Test
    public void whyGoProLeadsToTheStore() {
        launch();

        clickMenu("Why go Pro?");
        clickButton(AlertDialog.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=dalrono.simplyscanpro", store.getDataString());
    }

    @Test
    public void reportBugOpensAMailChooser() {
        launch();

        clickMenu("Report Bug/Suggest Feature");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Only the mailto scheme is checked, not the address.
        assertTrue(mail.getDataString().startsWith("mailto:"));
    }

    @Test
    public void everySixteenthReturnShowsGoProOrRateInTurnUntilRated() {
        // A count of 16 at launch brings up the popup, and the launch stores the count plus one.
        prefs().edit().putInt("popup_count", 16).commit();
        launch();
        assertEquals("Get Pro", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(17, prefs().getInt("popup_count", 0));

        // Counts that are multiples of 16 alternate between the two popups: 16 is the first (Get
        // Pro), 32 the second (Rate).
        relaunchWithPopupCount(32);
        assertEquals("Rate", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // Accepting Rate records app_rated and opens the free app's store page.
        assertTrue(prefs().getBoolean("app_rated", false));
        assertEquals("https://play.google.com/store/apps/details?id=dalrono.simplyscan",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // 64 is the fourth multiple, a Rate turn, but the app is rated now, so Get Pro shows
        // instead.
        relaunchWithPopupCount(64);
        AlertDialog goPro = dialog();
        assertEquals("Get Pro", goPro.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        relaunchWithPopupCount(15);
        // 15 is not a multiple of 16, so no new dialog opens and the latest one is still the Get
        // Pro dialog.
        assertSame(goPro, dialog());
    }

    @Test
    public void withProOnlyTheRateDialogShowsAndAlreadyRatedIsKept() {
        installPro();
        prefs().edit().putInt("popup_count", 16).commit();
        launch();

        assertEquals("Rate", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // With Pro only the rate popup shows, and even declining it sets app_rated.
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("app_rated", false));
    }

    @Test
    public void proIsUnlockedByTheKeyAppAndRevokedWhenItGoes() {
        installPro();
        launch();
        assertTrue(MainActivity.proPermissions);
        assertEquals("Pro permissions unlocked!", toast());
        // With Pro the Why go Pro? entry is left out of the menu.
        assertNull(menuItem("Why go Pro?"));

        // Toasts are cleared so that a resume with nothing changed can be seen to show none.
        ShadowToast.reset();
        controller.pause().resume();
        assertNull(toast());

        // Removing the key package and resuming revokes Pro; after idle the menu is rebuilt with
        // Why go Pro? again.
        shadowOf(context.getPackageManager()).removePackage("dalrono.simplyscanpro");
        controller.pause().resume();
        assertFalse(MainActivity.proPermissions);
        assertEquals("Pro permissions revoked, reinstall the Pro key to unlock them.", toast());
        idle();
        assertNotNull(menuItem("Why go Pro?"));
    }

    @Test
    public void aKeyAppSignedOtherwiseGivesNoPro() {
        // The app's own signature is set so that the key package, signed with a different one,
        // fails the comparison and leaves Pro locked without a toast.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("0102030405")};
        PackageInfo other = new PackageInfo();
        other.packageName = "dalrono.simplyscanpro";
        other.signatures = new Signature[]{new Signature("0a0b0c")};
        shadowOf(context.getPackageManager()).installPackage(other);

        launch();

        assertFalse(MainActivity.proPermissions);
        assertNull(toast());
    }

    @Test
    public void backOnTheMainListLeavesTheApp() {
        launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        installPro();
        launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void comingBackToTheAppShowsAnAdOnlyWithoutPro() throws Exception {
        launch();
        // Must run after launch, because it writes into the running activity.
        List<Boolean> ads = recordAds();
        // Without Pro, one pause and resume shows one interstitial.
        controller.pause().resume();
        assertEquals(1, ads.size());

        controller.pause().stop().destroy();
        installPro();
        launch();
        ads = recordAds();
        controller.pause().resume();
        assertTrue(ads.isEmpty());
    }

    private List<Boolean> recordAds() throws Exception {
        List<Boolean> shown = new ArrayList<>();
        // The mediator field is private, so reflection opens it and puts in an anonymous subclass
        // that records each finishActivityAfterAd flag instead of showing an ad.
        Field admediator = MainActivity.class.getDeclaredField("admediator");
        admediator.setAccessible(true);
        admediator.set(activity, new AdMediator() {
            @Override
            public void showInterstitial(boolean finishActivityAfterAd) {
                shown.add(finishActivityAfterAd);
            }
        });
        return shown;
    }

    private void relaunchWithPopupCount(int count) {
        controller.pause().stop().destroy();
        prefs().edit().putInt("popup_count", count).commit();
        launch();
    }
}
