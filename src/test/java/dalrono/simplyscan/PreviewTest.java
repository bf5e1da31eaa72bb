/*
 * Robolectric tests of the preview screen for a stored document: paging through its pages, the
 * page indicator, the showcase hint that appears on the first visit, pinch zoom, and the overflow
 * menu's delete, rename and export actions. Each test seeds documents and folders, launches the
 * main activity, opens a preview and then checks the screen, the stored preferences and each
 * document's private directory. Every page is one solid colour, so reading a single pixel tells
 * which page was shown, saved or exported. The private helpers at the end fetch the pager's
 * current page view, build multi-pointer touch events and search a view tree for a view of a given
 * class.
 */
package dalrono.simplyscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import dalrono.simplyscan.Activities.PreviewActivity;

public class PreviewTest extends AppTest {

    @Test
    public void showsEveryPageWithTheIndicatorAndTheShowcaseOnTheFirstVisitOnly() throws Exception {
        // Two pages in different colours, so one pixel read is enough to tell which page is on
        // screen.
        storeDocument("Taxes", Color.RED, Color.GREEN);
        launch();

        PreviewActivity preview = openPreview("Taxes");
        ViewPager pager = (ViewPager) preview.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // Index 0 is shown first, so the pixel at (5,5) is red; after moving to index 1 it must be
        // green.
        assertEquals(Color.RED, pageShown(pager).getPixel(5, 5));
        pager.setCurrentItem(1);
        // The pager is allowed to settle on the new item before its page is read.
        idle();
        assertEquals(Color.GREEN, pageShown(pager).getPixel(5, 5));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.indicator).getVisibility());

        // The showcase overlay is searched for from the window's root view, because it is not
        // inside the activity's own layout.
        ShowcaseView showcase = find(preview.getWindow().getDecorView(), ShowcaseView.class);
        assertNotNull(showcase);
        showcase.hide();
        // Dismissing the showcase follows up with the zoom hint as a toast.
        assertEquals("Pinch to zoom in on an image", toast());

        // Going back and reopening the same document checks that the showcase counts as seen and
        // is not attached again.
        preview.onBackPressed();
        returnFromPreview();
        preview = openPreview("Taxes");
        assertNull(find(preview.getWindow().getDecorView(), ShowcaseView.class));
    }

    @Test
    public void hidesTheIndicatorForOnePageAndZoomsAPageByPinching() throws Exception {
        storeDocument("Receipt", Color.RED);
        launch();

        PreviewActivity preview = openPreview("Receipt");
        // With a single page the indicator is taken out of the layout (GONE), not merely made
        // invisible.
        assertEquals(View.GONE, preview.findViewById(R.id.indicator).getVisibility());

        ViewPager pager = (ViewPager) preview.findViewById(R.id.viewPager);
        ImageView page = pageView(pager);
        // All events of the gesture share this down time; each move is stamped 20 ms after the one
        // before it.
        long down = SystemClock.uptimeMillis();
        // The first finger goes down at (60,200).
        page.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 1, 60, 200, 0, 0));
        // The second finger joins at (260,200); its pointer index, 1, is shifted into the action's
        // pointer-index bits.
        page.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 60, 200, 260, 200));
        // Each step moves both fingers 10 px outward: after five steps they are at x=10 and x=310,
        // so their span grows from 200 px to 300 px.
        for (int step = 1; step <= 5; step++)
            page.dispatchTouchEvent(touch(down + step * 20, MotionEvent.ACTION_MOVE, 2, 60 - step * 10, 200, 260 + step * 10, 200));
        // The view itself must end up scaled wider by more than a fifth.
        assertTrue(page.getScaleX() > 1.2f);
    }

    @Test
    public void deletesTheDocument() throws Exception {
        storeDocument("Receipt", Color.RED);
        // A second document lets the test check that only the deleted name leaves the stored list.
        storeDocument("Taxes", Color.RED);
        launch();

        PreviewActivity preview = openPreview("Receipt");
        preview.findViewById(R.id.overflowIcon).performClick();
        choose("Delete document");
        clickButton(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Document 'Receipt' deleted", toast());
        // Confirming the deletion closes the preview.
        assertTrue(preview.isFinishing());
        // With one document left the stored name list is just "Taxes", with no separator.
        assertEquals("Taxes", prefs().getString("document_names", ""));
        // getDir creates a missing directory, so the Receipt directory listing as empty shows that
        // its page files were removed.
        assertEquals(0, context.getDir("Receipt", 0).list().length);
        returnFromPreview();
        // Each row combines the document's name with its page count.
        assertEquals(Arrays.asList("Taxes 1 page"), rows());
    }

    @Test
    public void renamesTheDocumentInItsPlace() throws Exception {
        storeDocument("Receipt", Color.RED);
        storeDocument("Taxes", Color.GREEN);
        // Three documents, so the renamed one sits in the middle and keeping its slot can be
        // checked.
        storeDocument("Bill", Color.BLUE);
        launch();

        PreviewActivity preview = openPreview("Taxes");
        preview.findViewById(R.id.overflowIcon).performClick();
        choose("Rename document");
        // A name used by another document is refused with a toast.
        enterName("Bill");
        assertEquals("This document name is already taken", toast());
        // Angle brackets are among the characters a name may not hold.
        enterName("Tax<2024>");
        assertTrue(toast().startsWith("Document name cannot contain the characters"));
        enterName("Taxes 2024");

        assertEquals("Document has been renamed", toast());
        // Names are stored separated by "|", in their list order, and the new name takes the old
        // one's slot.
        assertEquals("Receipt|Taxes 2024|Bill", prefs().getString("document_names", ""));
        // The green page now reads back from the directory of the new name, and the old directory
        // is left empty.
        assertEquals(Color.GREEN, decode(new File(context.getDir("Taxes 2024", 0), "Page1.png")).getPixel(5, 5));
        assertEquals(0, context.getDir("Taxes", 0).list().length);
        preview.onBackPressed();
        returnFromPreview();
        assertEquals(Arrays.asList("Receipt 1 page", "Taxes 2024 1 page", "Bill 1 page"), rows());
    }

    @Test
    public void renamesADocumentAfterOneInAFolderAndRefusesAFolderedDocumentsName() throws Exception {
        storeDocument("A", Color.RED);
        storeDocument("B", Color.GREEN);
        storeDocument("C", Color.BLUE);
        // The first entry names a folder and the rest are documents inside it, so "A" moves into
        // "Box" and the list shows "Box (1)" where A was.
        storeFolders("Box,A");
        launch();

        PreviewActivity preview = openPreview("C");
        preview.findViewById(R.id.overflowIcon).performClick();
        choose("Rename document");
        AlertDialog renameDialog = dialog();
        // A name held by a document inside a folder also counts as taken, and the rename dialog
        // stays open after the refusal.
        enterName("A");
        assertEquals("This document name is already taken", toast());
        assertTrue(renameDialog.isShowing());
        // The refused rename leaves A's page where it was.
        assertEquals(Color.RED, decode(new File(context.getDir("A", 0), "Page1.png")).getPixel(5, 5));
        enterName("C2");

        assertEquals("Document has been renamed", toast());
        preview.onBackPressed();
        returnFromPreview();
        List<String> renamed = Arrays.asList("Box (1)", "B 1 page", "C2 1 page");
        assertEquals(renamed, rows());
        // A fresh activity must rebuild the same order from stored state, not only from the list
        // already on screen.
        controller.pause().stop().destroy();
        launch();
        assertEquals(renamed, rows());
    }

    @Test
    public void renamesADocumentInAFolderInItsPlaceThere() throws Exception {
        storeDocument("A", Color.RED);
        storeDocument("B", Color.GREEN);
        storeDocument("C", Color.BLUE);
        storeFolders("Box,A,B,C");
        launch();
        // Opening the folder row lists its documents beneath a "Folder: Box" header row.
        row("Box").performClick();

        PreviewActivity preview = openPreview("C");
        preview.findViewById(R.id.overflowIcon).performClick();
        choose("Rename document");
        enterName("C2");
        preview.onBackPressed();
        returnFromPreview();
        // Back from the preview returns into the folder, with C2 in C's place.
        assertEquals(Arrays.asList("Folder: Box", "A 1 page", "B 1 page", "C2 1 page"), rows());

        controller.pause().stop().destroy();
        launch();
        // A relaunch starts at the top level again, and the folder still counts three documents.
        assertEquals(Arrays.asList("Box (3)"), rows());
        row("Box").performClick();
        assertEquals(Arrays.asList("Folder: Box", "A 1 page", "B 1 page", "C2 1 page"), rows());
    }

    @Test
    public void exportsThePageAsAPdfAndAsAPhoto() throws Exception {
        // Four pages in four colours, so each exported photo can be matched to the page it came
        // from.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        storeDocument("Taxes", colors);
        launch();

        PreviewActivity preview = openPreview("Taxes");
        ((ViewPager) preview.findViewById(R.id.viewPager)).setCurrentItem(1);
        preview.findViewById(R.id.overflowIcon).performClick();
        // Index 1 was made current just before, so only that page is exported.
        choose("Export this page");
        choose("PDF document");
        clickButton(AlertDialog.BUTTON_POSITIVE);

        File exports = new File(Environment.getExternalStorageDirectory(), "SimplyScan/Exports");
        // Exports go to SimplyScan/Exports on external storage and are named after the document;
        // exporting one page gives a one-page PDF.
        PdfReader pdf = new PdfReader(new File(exports, "Taxes.pdf").getPath());
        assertEquals(1, pdf.getNumberOfPages());
        choose("Send PDF");
        // The started activity is a chooser, and the share intent is carried inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());

        // Each page exports as itself, whatever order its directory lists the files in
        for (int page = 3; page >= 0; page--) {
            ((ViewPager) preview.findViewById(R.id.viewPager)).setCurrentItem(page);
            preview.findViewById(R.id.overflowIcon).performClick();
            choose("Export this page");
            choose("Photo");
            // Every pass writes Taxes.png again, so each pass reads the photo its own page just
            // produced.
            assertEquals(colors[page], decode(new File(exports, "Taxes.png")).getPixel(5, 5));
        }
        choose("Open photo");
        // Opening the photo goes through a chooser that wraps a VIEW intent, as sending the PDF
        // did.
        Intent open = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/png", open.getType());
    }

    /**
     * Asks the adapter for the fragment at the current position and takes its root view, which
     * must be the page's ImageView or the cast fails.
     */
    private static ImageView pageView(ViewPager pager) {
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return (ImageView) page.getView();
    }

    private static android.graphics.Bitmap pageShown(ViewPager pager) {
        // Reads the page's drawable as a BitmapDrawable so its pixels can be checked directly.
        return ((BitmapDrawable) pageView(pager).getDrawable()).getBitmap();
    }

    /**
     * pointers must be 1 or 2: coordinates come from the two fixed points, pointer ids are 0 and
     * 1, and a count of 3 would index past the points array.
     */
    private static MotionEvent touch(long downTime, int action, int pointers, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        float[][] points = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // Down time and event time are both the value passed in; the remaining arguments are zero
        // meta and button state, x and y precision of 1, and zero device, edge flags, source and
        // flags.
        return MotionEvent.obtain(downTime, downTime, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Depth-first search that checks each view before its children and returns the first match,
     * which can be the root itself, or null when nothing in the tree matches.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
