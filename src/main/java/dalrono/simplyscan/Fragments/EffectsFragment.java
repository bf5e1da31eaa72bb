package dalrono.simplyscan.Fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import dalrono.simplyscan.Activities.MainActivity;
import dalrono.simplyscan.R;
import dalrono.simplyscan.Util.CropController;
import dalrono.simplyscan.Views.DraggableCorner;

/**
 * Step 3, "Scannify": cuts the page inside the four crop corners out of the image, straightens it
 * onto an upright rectangle and gives it a greyscale scan look whose contrast the seek bar sets.
 */
public class EffectsFragment extends Fragment {
    // The finished page, which MainActivity adds to the document
    public Bitmap bmpAfterEffects;
    private Bitmap bitmap, pageBitmap;
    private ImageView image;
    private MainActivity mainActivity;

    public EffectsFragment() {}

    @SuppressLint("ValidFragment")
    public EffectsFragment(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static EffectsFragment newInstance(Bitmap bitmap) {
        return new EffectsFragment(bitmap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        View layout = inflater.inflate(R.layout.fragment_effects, container, false);

        image = (ImageView) layout.findViewById(R.id.effectsImage);
        SeekBar seekBar = (SeekBar) layout.findViewById(R.id.effectsSeekBar);

        pageBitmap = straightenPage(bitmap, mainActivity.cropController);
        applyScanEffect(seekBar.getProgress());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyScanEffect(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setWindowForEffectsFrag();
    }

    /**
     * Maps the corners c1 to c4 (top left, top right, bottom right, bottom left) from their
     * margins over the image view to bitmap pixels, through the edges where the bitmap is drawn,
     * and draws that quadrilateral onto a rectangle as wide and high as its longer opposite sides.
     */
    private static Bitmap straightenPage(Bitmap bitmap, CropController cropController) {
        DraggableCorner[] corners = {cropController.c1, cropController.c2, cropController.c3, cropController.c4};
        float[] points = new float[8];
        for (int i = 0; i < 4; i++) {
            DraggableCorner corner = corners[i];
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) corner.getLayoutParams();
            points[2 * i] = (params.leftMargin - corner.leftImageEdge) * (float) bitmap.getWidth()
                    / (corner.rightImageEdge - corner.leftImageEdge);
            points[2 * i + 1] = (params.topMargin - corner.topImageEdge) * (float) bitmap.getHeight()
                    / (corner.bottomImageEdge - corner.topImageEdge);
        }

        int width = Math.max(1, Math.round(Math.max(distance(points, 0, 1), distance(points, 3, 2))));
        int height = Math.max(1, Math.round(Math.max(distance(points, 0, 3), distance(points, 1, 2))));

        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(points, 0, new float[]{0, 0, width, 0, width, height, 0, height}, 0, 4);

        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(page).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return page;
    }

    private static float distance(float[] points, int a, int b) {
        return (float) Math.hypot(points[2 * a] - points[2 * b], points[2 * a + 1] - points[2 * b + 1]);
    }

    /**
     * Greyscale with a contrast of 1 at 0 up to 3 at 100, around mid grey, so the paper whitens
     * and the ink darkens as the strength grows.
     */
    private void applyScanEffect(int strength) {
        float contrast = 1 + strength / 50f;
        float offset = 128 * (1 - contrast);

        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        colorMatrix.postConcat(new ColorMatrix(new float[]{
                contrast, 0, 0, 0, offset,
                0, contrast, 0, 0, offset,
                0, 0, contrast, 0, offset,
                0, 0, 0, 1, 0}));

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        bmpAfterEffects = Bitmap.createBitmap(pageBitmap.getWidth(), pageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bmpAfterEffects).drawBitmap(pageBitmap, 0, 0, paint);
        image.setImageBitmap(bmpAfterEffects);
    }
}
