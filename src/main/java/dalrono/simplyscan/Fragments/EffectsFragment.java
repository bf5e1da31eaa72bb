package dalrono.simplyscan.Fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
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
 * Both work on the pixels themselves.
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

        // The perspective map from the unit square onto the quadrilateral, in closed form:
        // x = (a u + b v + c) / (g u + h v + 1), y = (d u + e v + f) / (g u + h v + 1)
        float x0 = points[0], y0 = points[1], x1 = points[2], y1 = points[3];
        float x2 = points[4], y2 = points[5], x3 = points[6], y3 = points[7];
        float sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3;
        float dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
        float det = dx1 * dy2 - dx2 * dy1;
        float g = (sx * dy2 - dx2 * sy) / det, h = (dx1 * sy - sx * dy1) / det;
        float a = x1 - x0 + g * x1, b = x3 - x0 + h * x3, d = y1 - y0 + g * y1, e = y3 - y0 + h * y3;

        int sourceWidth = bitmap.getWidth(), sourceHeight = bitmap.getHeight();
        int[] source = new int[sourceWidth * sourceHeight];
        bitmap.getPixels(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

        // Each page pixel takes the image pixel under its centre
        int[] page = new int[width * height];
        for (int row = 0; row < height; row++) {
            float v = (row + 0.5f) / height;
            for (int column = 0; column < width; column++) {
                float u = (column + 0.5f) / width;
                float w = g * u + h * v + 1;
                int x = Math.min(sourceWidth - 1, Math.max(0, (int) ((a * u + b * v + x0) / w)));
                int y = Math.min(sourceHeight - 1, Math.max(0, (int) ((d * u + e * v + y0) / w)));
                page[row * width + column] = source[y * sourceWidth + x];
            }
        }

        return Bitmap.createBitmap(page, width, height, Bitmap.Config.ARGB_8888);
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
        int width = pageBitmap.getWidth(), height = pageBitmap.getHeight();
        int[] pixels = new int[width * height];
        pageBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            float grey = 0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel);
            int level = Math.min(255, Math.max(0, Math.round(contrast * (grey - 128) + 128)));
            pixels[i] = Color.argb(Color.alpha(pixel), level, level, level);
        }

        bmpAfterEffects = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        image.setImageBitmap(bmpAfterEffects);
    }
}
