/*
 * Tests of scanning a page, from choosing a source through cropping, effects, naming and saving,
 * plus the animated floating buttons, multi-page documents with and without Pro, and back presses
 * while a document is pending. Gallery images come in through pickFromGallery, while the camera
 * flow registers a capture activity and the MediaScanner provider, then feeds back a JPEG that the
 * test writes itself. Saved pages are checked by reading PNG files from the document's directory
 * and the names stored in preferences. Tests that read the same state before and after a relaunch
 * check that it persists.
 */
package dalrono.simplyscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import dalrono.simplyscan.Activities.MainActivity;
import dalrono.simplyscan.Fragments.CropFragment;
import dalrono.simplyscan.Fragments.EffectsFragment;
import dalrono.simplyscan.Fragments.ListFragment;
import dalrono.simplyscan.Util.CropController;

public class ScanTest extends AppTest {

    @Test
    public void scansAPageFromTheGalleryAndSavesIt() throws Exception {
        launch();
        click(R.id.fab);
        pickFromGallery(photo());

        CropController crop = activity.cropController;
        // PAGE holds four x,y pairs, used in order by the four dragCorner calls.
        dragCorner(crop.c1, PAGE[0], PAGE[1]);
        dragCorner(crop.c2, PAGE[2], PAGE[3]);
        dragCorner(crop.c3, PAGE[4], PAGE[5]);
        dragCorner(crop.c4, PAGE[6], PAGE[7]);
        clickMenu(MainActivity.ACTIONBAR_ACCEPT_ID);

        // The page inside the corners, straightened to its longer sides, all ink after the scan look
        EffectsFragment effects = (EffectsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        Bitmap page = effects.bmpAfterEffects;
        // A tolerance of one pixel allows for rounding when the cropped region is straightened.
        assertEquals(241, page.getWidth(), 1);
        assertEquals(191, page.getHeight(), 1);
        // Four points near the edges and one at the centre must all come out black.
        for (int[] p : new int[][]{{12, 10}, {228, 10}, {120, 95}, {228, 180}, {12, 180}})
            assertEquals(Color.BLACK, page.getPixel(p[0], p[1]));

        // A weaker effect leaves the blue a dark grey
        ((SeekBar) activity.findViewById(R.id.effectsSeekBar)).setProgress(0);
        // setProgress applies the weaker effect before the centre pixel is read again.
        int grey = effects.bmpAfterEffects.getPixel(120, 95);
        // Equal red and blue channels above 10 mean a grey that is no longer pure black.
        assertTrue(Color.red(grey) > 10 && Color.red(grey) == Color.blue(grey));

        clickMenu(MainActivity.ACTIONBAR_ACCEPT_ID);
        assertEquals("Finish Document?", shadowOf(dialog()).getTitle());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming Finish Document? leads to the naming dialog.
        enterName("Letter");

        assertEquals(Arrays.asList("Letter 1 page"), rows());
        assertEquals("Letter", prefs().getString("document_names", ""));
        Bitmap saved = decode(new File(context.getDir("Letter", 0), "Page1.png"));
        // The saved PNG holds exactly the pixel shown after the weaker effect.
        assertEquals(grey, saved.getPixel(120, 95));

        controller.pause().stop().destroy();
        launch();
        assertEquals(Arrays.asList("Letter 1 page"), rows());
    }

    @Test
    public void theCameraAndGalleryButtonsShowOnlyWhileTheirChoiceIsOpen() throws Exception {
        storeDocument("Taxes", Color.RED);
        storeDocument("Receipt", Color.RED);
        launch();
        View fab = activity.findViewById(R.id.fab);
        // Before the choice opens, both action buttons sit below their parent's bottom edge, while
        // the fab rests unmoved inside its parent.
        assertBelowTheScreen(R.id.cameraActionButton, R.id.gallaryActionButton);
        assertTrue(fab.getTranslationY() == 0 && fab.getBottom() <= ((View) fab.getParent()).getHeight());

        click(R.id.fab);
        View camera = activity.findViewById(R.id.cameraActionButton), gallery = activity.findViewById(R.id.gallaryActionButton);
        assertTrue(camera.getTranslationY() == 0 && gallery.getTranslationY() == 0);
        // Opened, the buttons stack camera above gallery above the fab, without overlapping.
        assertTrue(camera.getBottom() <= gallery.getTop() && gallery.getBottom() <= fab.getTop());
        for (int[] labelled : new int[][]{{R.id.cameraButtonText, R.id.cameraActionButton}, {R.id.galleryButtonText, R.id.gallaryActionButton}}) {
            View label = activity.findViewById(labelled[0]), button = activity.findViewById(labelled[1]);
            // Each label is shown beside its button, with matching tops and the label's right edge
            // on the button's left.
            assertTrue(button.isShown() && label.isShown() && label.getTop() == button.getTop() && label.getRight() == button.getLeft());
        }

        activity.onBackPressed();
        idle();
        assertBelowTheScreen(R.id.cameraActionButton, R.id.gallaryActionButton);
        click(R.id.fab);
        // Once an image is picked, the fab moves off screen as well, and it stays there after crop
        // is accepted.
        pickFromGallery(photo());
        assertBelowTheScreen(R.id.cameraActionButton, R.id.gallaryActionButton, R.id.fab);
        clickMenu(MainActivity.ACTIONBAR_ACCEPT_ID);
        assertBelowTheScreen(R.id.cameraActionButton, R.id.gallaryActionButton, R.id.fab);
    }

    /**
     * A button counts as off screen when its laid-out top plus its translation reaches or passes
     * its parent's height.
     */
    private void assertBelowTheScreen(int... buttonIds) {
        for (int id : buttonIds) {
            View button = activity.findViewById(id);
            assertTrue(button.getTop() + button.getTranslationY() >= ((View) button.getParent()).getHeight());
        }
    }

    @Test
    public void takesAPhotoWithTheCameraTurnedByItsExifAndDownscaled() throws Exception {
        launchWithCamera();
        click(R.id.cameraActionButton);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // The camera app writes a sideways 2000x1000 photo to the file given
        File output = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap sideways = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(output)) {
            sideways.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(output.getPath());
        // The EXIF tag says the picture must be turned 90 degrees to be seen upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();

        Bitmap shown = activity.compressedBitmap;
        // A quarter turn makes the 2000x1000 photo 1000x2000; scaled so its long side is
        // IMAGE_MAX_DIMENSION, the width becomes half of that.
        assertEquals(MainActivity.IMAGE_MAX_DIMENSION / 2, shown.getWidth());
        assertEquals(MainActivity.IMAGE_MAX_DIMENSION, shown.getHeight());
        assertNotNull(activity.cropController);
    }

    @Test
    public void aFailedCameraResultShowsAToastAndACancelledOneNothing() {
        launchWithCamera();
        click(R.id.cameraActionButton);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        // A cancelled capture shows nothing.
        assertNull(toast());

        // Any other result that is not OK, such as RESULT_FIRST_USER, counts as a failure.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_FIRST_USER, null);
        assertEquals("Failed to get image, please try again.", toast());
    }

    @Test
    public void aPickedImageThatCannotBeReadShowsAToastAndGoesBackToTheList() {
        launch();
        click(R.id.fab);
        click(R.id.gallaryActionButton);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The URI names a cache file that was never written, so the image cannot be read.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(context.getCacheDir(), "gone.jpg"))));
        idle();

        // Checks every toast shown so far, not only the latest.
        assertTrue(ShadowToast.showedToast("Failed to get image, please try again."));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof ListFragment);
    }

    private void launchWithCamera() {
        // An activity resolving ACTION_IMAGE_CAPTURE gives the camera button a target, and the
        // provider is registered under the media store authority before launch.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        launch();
        click(R.id.fab);
    }

    /**
     * Android hands the camera a file:// output of an app that targets SDK 22 as a media store
     * entry, after asking the media provider to scan the file; this one answers with the file.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Ignores method and extras and returns a file URI for the path given in arg under
            // EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The rest of the provider holds no data: queries and types give null, inserts give
            // null and counts are zero.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void goesBackFromEffectsToCropWithTheCornersKeptThenTurnsTheImageAndGoesBackToTheList() {
        launch();
        click(R.id.fab);
        pickFromGallery(photo());

        dragCorner(activity.cropController.c2, 250, 40);
        ViewGroup.MarginLayoutParams moved = (ViewGroup.MarginLayoutParams) activity.cropController.c2.getLayoutParams();
        // The handle's margins after the drag are kept to compare once crop is reopened.
        int left = moved.leftMargin, top = moved.topMargin;
        clickMenu(MainActivity.ACTIONBAR_ACCEPT_ID);

        // Back from effects reopens crop with the same margins, so the drag survives.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof CropFragment);
        ViewGroup.MarginLayoutParams kept = (ViewGroup.MarginLayoutParams) activity.cropController.c2.getLayoutParams();
        assertEquals(left, kept.leftMargin);
        assertEquals(top, kept.topMargin);

        click(R.id.rotateCropIcon);
        // Rotating swaps the sides, so the picked image was 400 wide and 300 high.
        assertEquals(300, activity.compressedBitmap.getWidth());
        assertEquals(400, activity.compressedBitmap.getHeight());
        // The turned image is narrower than its view, so it is drawn with space at its sides
        assertTrue(activity.cropController.c1.leftImageEdge > 0);

        // With no pending document, back from crop returns to the list, which shows the empty-list
        // text.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof ListFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.documentListView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyListText).getVisibility());
    }

    @Test
    public void refusesAnEmptyATakenOrAReservedNameAndKeepsTheDialogOpen() throws Exception {
        storeDocument("Taxes", Color.RED);
        storeDocument("Receipt", Color.RED);
        // Receipt sits in the Work folder, and its name is refused like a top-level one.
        storeFolders("Work,Receipt");
        scanUpToFinish();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        AlertDialog nameDialog = dialog();

        // A name of only spaces counts as empty.
        enterName("   ");
        assertEquals("You must enter a document name", toast());
        enterName("Taxes");
        assertEquals("This document name is already taken", toast());
        enterName("Receipt");
        assertEquals("This document name is already taken", toast());
        enterName("Q1/Q2");
        // The toast lists every forbidden character; "/" is one of them.
        assertEquals("Document name cannot contain the characters |,\\,?,*,<,\",:,>,+,[,],/,'", toast());

        // After every refusal the dialog is still open and the stored names are unchanged, with
        // Taxes first.
        assertTrue(nameDialog.isShowing());
        assertEquals("Taxes", prefs().getString("document_names", "").split("\\|")[0]);
    }

    @Test
    public void addPageWithProKeepsThePageAndReopensTheChoice() throws Exception {
        installPro();
        scanUpToFinish();
        // With Pro, the negative button of Finish Document? adds a page: the page is kept and the
        // overlay shows while a source is chosen again.
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blackOverlay).getVisibility());

        pickFromGallery(photo());
        acceptCropAndEffects();
        // The second finish dialog reports both pages.
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("Number of pages: 2"));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        enterName("Contract");

        assertEquals(Arrays.asList("Contract 2 pages"), rows());
        // Page files are numbered from 1, so the added page is Page2.png.
        assertTrue(new File(context.getDir("Contract", 0), "Page2.png").exists());
    }

    @Test
    public void addPageWithoutProAsksToGoPro() {
        scanUpToFinish();
        AlertDialog finishDialog = dialog();
        clickButton(AlertDialog.BUTTON_NEGATIVE);

        // Without Pro, adding a page is refused with a toast and a Get Pro dialog above the
        // still-open finish dialog.
        assertEquals("Adding more than one page to a document is a Pro feature", toast());
        assertEquals("Get Pro", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(finishDialog.isShowing());
        // The refused page is not kept in the current document.
        assertTrue(MainActivity.currentDocument.getBitmapList().isEmpty());
    }

    @Test
    public void backWithAPendingDocumentOffersToContinueOrDiscardIt() {
        installPro();
        scanUpToFinish();
        clickButton(AlertDialog.BUTTON_NEGATIVE);

        activity.onBackPressed();
        assertEquals("Pending Document", shadowOf(dialog()).getTitle());
        // Continuing brings the overlay back to choose the next page.
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blackOverlay).getVisibility());

        activity.onBackPressed();
        // Discarding clears the current document and hides the overlay, and nothing is saved.
        clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertNull(MainActivity.currentDocument);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.blackOverlay).getVisibility());
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void backOnTheCropScreenWithAPendingDocumentCanFinishIt() {
        installPro();
        scanUpToFinish();
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        pickFromGallery(photo());

        activity.onBackPressed();
        assertEquals("Pending Document", shadowOf(dialog()).getTitle());
        // On the crop screen the negative button finishes the pending document; the image being
        // cropped is not added, so it saves with one page.
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        enterName("Notes");

        assertEquals(Arrays.asList("Notes 1 page"), rows());
    }

    /** Launches the app and scans a page from the gallery up to "Finish Document?". */
    private void scanUpToFinish() {
        launch();
        click(R.id.fab);
        pickFromGallery(photo());
        acceptCropAndEffects();
    }
}
