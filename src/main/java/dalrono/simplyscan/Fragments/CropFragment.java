/*
 * Shows a picked or already decoded photo so the user can place four corners of a crop area over
 * it. When built from a content uri, the fragment decodes the image, turns it upright using its
 * EXIF orientation, and scales it down so neither side exceeds MainActivity.IMAGE_MAX_DIMENSION.
 * It then shares the result through the activity's compressedBitmap field. After the image view's
 * first measure pass, setCanvas builds four DraggableCorner views and a CropController, stored on
 * the activity, either at default positions or at those of the previous controller. A rotate
 * button turns the bitmap by 90 degrees and asks the controller to recompute the image edges.
 */
package dalrono.simplyscan.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import dalrono.simplyscan.Activities.MainActivity;
import dalrono.simplyscan.R;
import dalrono.simplyscan.Util.CropController;
import dalrono.simplyscan.Util.MyLog;
import dalrono.simplyscan.Util.PrefManager;
import dalrono.simplyscan.Views.DraggableCorner;
import dalrono.simplyscan.Views.PaintView;

import java.io.IOException;
import java.io.InputStream;

public class CropFragment extends Fragment {
    /**
     * Set in onAttach, which runs before onCreateView, and used as the context for corners, the
     * controller, the failure toast and content reads.
     */
    private Activity activity;
    private ImageView image;
    private ImageView rotateIcon;
    private View layout;
    /**
     * The upright, size-limited bitmap being cropped; it is copied into
     * mainActivity.compressedBitmap whenever it changes so both hold the same image.
     */
    private Bitmap compressedBitmap;
    /**
     * Content uri to decode; null when the fragment is given a bitmap directly or made by the
     * empty constructor.
     */
    private Uri imageUri;
    private MainActivity mainActivity;


    ProgressBar imageLoadingProg;

    /**
     * Used when the framework recreates the fragment; both source fields are then null, so
     * onCreateView loads no image.
     */
    public CropFragment() {}

    @SuppressLint("ValidFragment")
    public CropFragment(Uri imageUri) {
        this.imageUri = imageUri;
        compressedBitmap = null;
    }

    @SuppressLint("ValidFragment")
    public CropFragment(Bitmap compressed) {
        this.compressedBitmap = compressed;
        this.imageUri = null;
    }

    /**
     * Factory for a fresh pick: the image is decoded and compressed when the view is created.
     */
    public static CropFragment newInstance(Uri imageUri) {
        return new CropFragment(imageUri);
    }

    /**
     * Factory for an already compressed image; in this case onCreateView shows the bitmap stored
     * on the activity.
     */
    public static CropFragment newInstance(Bitmap compressed) {
        return new CropFragment(compressed);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        layout = inflater.inflate(R.layout.fragment_crop, container, false);

        image = (ImageView) layout.findViewById(R.id.image);
        imageLoadingProg = (ProgressBar) layout.findViewById(R.id.imageLoadingProgBar);

        ViewTreeObserver vto = image.getViewTreeObserver();
        // Runs once, on the first pre-draw after the image view has been measured, so corner
        // placement can use real view sizes.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
            /* a hack, to avoid working on canvas until actual measurements
			 * has been made in the layout phase, bacause we need view
			 * to be measured before we can work with the layouts.
			 */
                image.getViewTreeObserver().removeOnPreDrawListener(this);
                setCanvas();
                // Replaces the activity's action bar items with a single accept action; skipped
                // while the activity has no menu yet.
                if (mainActivity.menu != null) {
                    mainActivity.menu.clear();
                    mainActivity.menu.add(Menu.NONE, MainActivity.ACTIONBAR_ACCEPT_ID, Menu.NONE, "")
                            .setIcon(R.drawable.ic_action_accept)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                // Returning true lets this first frame be drawn.
                return true;
            }
        });

        // With neither a uri nor a bitmap, no image is set and only the rotate button and hint are
        // wired up.
        if (imageUri != null || compressedBitmap != null) {
            MyLog.i("Loading CropFragment with imageURI of " + imageUri);
            MyLog.i("needsCompression: " + (compressedBitmap == null));
            if(compressedBitmap == null){
                // Returns null if the uri cannot be read; the failure is then shown and back
                // leaves this screen, as for a failed pick, before any view is shown.
                compressedBitmap = compressImageAndGetBitmap(imageUri);
                mainActivity.compressedBitmap = compressedBitmap;
                image.setImageBitmap(compressedBitmap);
                if (compressedBitmap == null) {
                    Toast.makeText(activity, "Failed to get image, please try again.", Toast.LENGTH_LONG).show();
                    mainActivity.onBackPressed();
                    return null;
                }
            } else{
                image.setImageBitmap(mainActivity.compressedBitmap);
            }
        }

        rotateIcon = (ImageView) layout.findViewById(R.id.rotateCropIcon);
        rotateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap turns the bitmap 90 degrees clockwise, so four taps bring it back to
                // the start. The controller then recalculates edges for the new width and height,
                // which relies on setCanvas having created it in the pre-draw pass.
                compressedBitmap = rotateImage(compressedBitmap);
                mainActivity.compressedBitmap = compressedBitmap;
                image.setImageBitmap(compressedBitmap);
                mainActivity.cropController.recalculateImageEdges(compressedBitmap);
            }
        });

        showHintToast();

        return layout;
    }

    private void showHintToast() {
        // The flag is written before the toast is shown, so the hint appears only once across
        // launches.
        if(!PrefManager.getBoolean("crop_hint_toast_shown", false)){
            PrefManager.putBoolean("crop_hint_toast_shown", true);
            Toast.makeText(getActivity(), "Hint: Drag anywhere on the screen, you don't have to put your thumb directly on the corners of the blue rectangle", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so the activity window is set up for cropping
        // again after returning to this screen.
        mainActivity.setWindowForCroppingFrag();
    }

    /**
     * Builds four corners (ids 0 to 3) over the image, hands them to the PaintView, and creates a
     * new CropController on the activity. When a controller already exists, each new corner starts
     * at the margin offsets of the matching old corner.
     */
    public void setCanvas() {
        final PaintView pv = (PaintView) layout.findViewById(R.id.paintView);
        final FrameLayout container = (FrameLayout) layout.findViewById(R.id.frameContainer);
        if (mainActivity.cropController == null) {
            DraggableCorner c1 = new DraggableCorner(activity, 0, image, container);
            DraggableCorner c2 = new DraggableCorner(activity, 1, image, container);
            DraggableCorner c3 = new DraggableCorner(activity, 2, image, container);
            DraggableCorner c4 = new DraggableCorner(activity, 3, image, container);

            pv.setCorners(c1, c2, c3, c4);

            // Each corner goes in at index 1, so they all sit above child 0. Because later inserts
            // push earlier ones up, the final order after child 0 is c4, c3, c2, c1.
            container.addView(c1, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(c2, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(c3, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(c4, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mainActivity.cropController = new CropController(activity, image, pv, c1, c2, c3, c4);
        } else {
            // reuse the corner positions of the previous crop controller
            ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) mainActivity.cropController.c1.getLayoutParams();
            ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) mainActivity.cropController.c2.getLayoutParams();
            ViewGroup.MarginLayoutParams params3 = (ViewGroup.MarginLayoutParams) mainActivity.cropController.c3.getLayoutParams();
            ViewGroup.MarginLayoutParams params4 = (ViewGroup.MarginLayoutParams) mainActivity.cropController.c4.getLayoutParams();

            // The left and top margins are the old corners' offsets inside their container; the
            // cast above needs their layout params to be margin params.
            int c1x = params1.leftMargin;
            int c2x = params2.leftMargin;
            int c3x = params3.leftMargin;
            int c4x = params4.leftMargin;

            int c1y = params1.topMargin;
            int c2y = params2.topMargin;
            int c3y = params3.topMargin;
            int c4y = params4.topMargin;

            DraggableCorner c1 = new DraggableCorner(activity, 0, image, container, c1x, c1y);
            DraggableCorner c2 = new DraggableCorner(activity, 1, image, container, c2x, c2y);
            DraggableCorner c3 = new DraggableCorner(activity, 2, image, container, c3x, c3y);
            DraggableCorner c4 = new DraggableCorner(activity, 3, image, container, c4x, c4y);

            pv.setCorners(c1, c2, c3, c4);

            container.addView(c1, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(c2, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(c3, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(c4, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The new controller replaces the old one on the activity; the old corners are only
            // read here for their positions.
            mainActivity.cropController = new CropController(activity, image, pv, c1, c2, c3, c4);
        }
    }

    private Bitmap compressImageAndGetBitmap(Uri imageUri) {
        try {
            // Decodes the full-size image; a failed read throws IOException, which ends in the
            // null return below.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);

            ExifInterface exifData;
            // A second stream is opened just for the EXIF header, and try-with-resources closes it
            // even if parsing fails.
            try (InputStream exifStream = activity.getContentResolver().openInputStream(imageUri)) {
                exifData = new ExifInterface(exifStream);
            }
            int orientation = exifData.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            MyLog.i("image orientation from exifData is " + orientation);
            // Each rotateImage call turns 90 degrees clockwise, so 180 takes two calls and 270
            // takes three. Normal, undefined and mirrored orientations match no case and leave the
            // bitmap unchanged.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap);
                    bitmap = rotateImage(bitmap);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap);
                    bitmap = rotateImage(bitmap);
                    bitmap = rotateImage(bitmap);
                    break;
            }

            MyLog.i("Image file size before compression: " + bitmap.getRowBytes() * bitmap.getHeight());
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            float widthToHeightRatio = (float) bitmapWidth / bitmapHeight;

            int sizeX;
            int sizeY;
            // With M as MainActivity.IMAGE_MAX_DIMENSION, a 4000 by 3000 photo has a ratio of
            // about 1.33 and takes this branch. That gives sizeX = M and sizeY = round(M * 3000 /
            // 4000) = 0.75 M, so the aspect ratio is kept.
            if (widthToHeightRatio > 1) { //landscape
                sizeX = MainActivity.IMAGE_MAX_DIMENSION;
                sizeY = Math.round((float) MainActivity.IMAGE_MAX_DIMENSION * bitmap.getHeight() / bitmap.getWidth());
            } else if (widthToHeightRatio < 1) { //portrait
                sizeX = Math.round((float) MainActivity.IMAGE_MAX_DIMENSION * bitmap.getWidth() / bitmap.getHeight());
                sizeY = MainActivity.IMAGE_MAX_DIMENSION;
            } else { //square
                sizeX = MainActivity.IMAGE_MAX_DIMENSION;
                sizeY = MainActivity.IMAGE_MAX_DIMENSION;
            }
            // Scales only when a side exceeds the limit; smaller images keep their own size even
            // though target sizes were computed for them.
            if (bitmap.getHeight() > MainActivity.IMAGE_MAX_DIMENSION || bitmap.getWidth() > MainActivity.IMAGE_MAX_DIMENSION) {
                bitmap = Bitmap.createScaledBitmap(bitmap, sizeX, sizeY, true);
            }


            // Row bytes times height is the bitmap's pixel memory in bytes, logged to compare with
            // the value before scaling.
            long compressedImageSize = bitmap.getRowBytes() * bitmap.getHeight();

            MyLog.i("Image file size after compression: " + compressedImageSize);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException; the caller shows a toast and leaves the screen on
        // null.
        return null;
    }

    /**
     * Returns a new bitmap rotated 90 degrees clockwise, with width and height swapped; filtering
     * smooths the resampled pixels.
     */
    private Bitmap rotateImage(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the later calls that need a context, since onCreateView runs after this.
        this.activity = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
