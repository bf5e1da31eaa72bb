package dalrono.simplyscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dalrono.simplyscan.Activities.MainActivity;
import dalrono.simplyscan.Activities.PreviewActivity;
import dalrono.simplyscan.Views.DraggableCorner;

/**
 * Drives the app as a user would, from MainActivity's start: stored documents, taps, dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryMediaShadow.class)
public abstract class AppTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ActivityController<PreviewActivity> previewController;

    @Before
    public void resetApp() {
        MainActivity.currentDocument = null;
        MainActivity.clickedDocument = null;
        PreviewActivity.promptChangeFolder = false;
        // Background work runs as it is started, so its results wait only on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Stores a document as the app does: its name last in the name list, its pages as PNG files. */
    protected void storeDocument(String name, int... pageColors) throws IOException {
        String names = prefs().getString("document_names", "");
        prefs().edit().putString("document_names", names.isEmpty() ? name : names + "|" + name).commit();
        File dir = context.getDir(name, Context.MODE_PRIVATE);
        for (int i = 0; i < pageColors.length; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "Page" + (i + 1) + ".png"))) {
                page(pageColors[i]).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    protected void storeFolders(String folderJson) {
        prefs().edit().putString("folder_json", folderJson).commit();
    }

    protected static Bitmap page(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The key app, installed with the same signature as this app. */
    protected void installPro() {
        Signature signature = new Signature("0102030405");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{signature};
        PackageInfo pro = new PackageInfo();
        pro.packageName = "dalrono.simplyscanpro";
        pro.signatures = new Signature[]{signature};
        shadowOf(context.getPackageManager()).installPackage(pro);
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Taps the document's thumbnail, which opens its preview over the list. */
    protected PreviewActivity openPreview(String name) {
        row(name).findViewById(R.id.documentImageView).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        controller.pause();
        previewController = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        controller.stop();
        idle();
        return previewController.get();
    }

    /** The preview has finished: the list comes back. */
    protected void returnFromPreview() {
        previewController.pause();
        controller.restart().resume();
        previewController.stop().destroy();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    protected void clickMenu(int itemId) {
        activity.onOptionsItemSelected(activity.menu.findItem(itemId));
        idle();
    }

    protected void clickMenu(String title) {
        activity.onOptionsItemSelected(menuItem(title));
        idle();
    }

    protected MenuItem menuItem(String title) {
        for (int i = 0; i < activity.menu.size(); i++) {
            if (title.equals(activity.menu.getItem(i).getTitle().toString()))
                return activity.menu.getItem(i);
        }
        return null;
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void clickButton(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Picks the item with the given text in the latest list dialog. */
    protected static void choose(String item) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                shadowOf(dialog()).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("No item " + item);
    }

    /** Types the name into the latest name dialog and presses its button. */
    protected static void enterName(String name) {
        ((EditText) dialog().findViewById(R.id.nameDocumentEditText)).setText(name);
        clickButton(AlertDialog.BUTTON_POSITIVE);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of each row of the document list, laid out as on screen, joined by spaces. */
    protected List<String> rows() {
        ListView list = (ListView) activity.findViewById(R.id.documentListView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = texts(list.getChildAt(i)).trim();
            if (!text.isEmpty())
                rows.add(text);
        }
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + " ";
        String text = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text += texts(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /** The row view of the list item whose texts start with the given name. */
    protected View row(String name) {
        rows();
        ListView list = (ListView) activity.findViewById(R.id.documentListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).startsWith(name + " "))
                return list.getChildAt(i);
        }
        throw new AssertionError("No row " + name);
    }

    protected static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    protected static Bitmap decode(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** With the camera/gallery choice open, picks the image in the gallery and lands on the crop screen. */
    protected void pickFromGallery(Bitmap image) {
        click(R.id.gallaryActionButton);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        byte[] bytes = png(image);
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Accepts the crop screen, then the effects screen, which asks "Finish Document?". */
    protected void acceptCropAndEffects() {
        clickMenu(MainActivity.ACTIONBAR_ACCEPT_ID);
        clickMenu(MainActivity.ACTIONBAR_ACCEPT_ID);
    }

    /** Scans the image from the gallery as one page and finishes the document under the name. */
    protected void scanDocument(String name, Bitmap image) {
        click(R.id.fab);
        pickFromGallery(image);
        acceptCropAndEffects();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        enterName(name);
    }

    /** Drags the corner, as a finger on the crop screen does, to the point of the shown bitmap. */
    protected void dragCorner(DraggableCorner corner, int bitmapX, int bitmapY) {
        Bitmap shown = activity.compressedBitmap;
        float toX = corner.leftImageEdge + bitmapX * (corner.rightImageEdge - corner.leftImageEdge) / (float) shown.getWidth();
        float toY = corner.topImageEdge + bitmapY * (corner.bottomImageEdge - corner.topImageEdge) / (float) shown.getHeight();
        View paintView = activity.findViewById(R.id.paintView);
        paintView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, corner.getX(), corner.getY(), 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    /** A white photo of a blue page whose corners, clockwise from the top left, are PAGE. */
    protected static Bitmap photo() {
        int[] pixels = new int[400 * 300];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++)
                pixels[y * 400 + x] = onPage(x + 0.5f, y + 0.5f) ? Color.BLUE : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888);
    }

    private static boolean onPage(float x, float y) {
        for (int i = 0; i < 8; i += 2) {
            float ax = PAGE[i], ay = PAGE[i + 1], bx = PAGE[(i + 2) % 8], by = PAGE[(i + 3) % 8];
            if ((bx - ax) * (y - ay) - (by - ay) * (x - ax) < 0)
                return false;
        }
        return true;
    }

    protected static final int[] PAGE = {100, 50, 300, 80, 320, 260, 80, 240};
}
