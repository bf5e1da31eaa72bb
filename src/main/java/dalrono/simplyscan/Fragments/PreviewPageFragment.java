/*
 * Shows one page of MainActivity.clickedDocument in an image view and lets a two-finger pinch
 * scale it. The page is picked by position in the document's bitmap list when the view is built,
 * and every touch on the image goes to a ScaleGestureDetector whose listener clamps and applies
 * the scale.
 */
package dalrono.simplyscan.Fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dalrono.simplyscan.Activities.MainActivity;

/**
 * One page of MainActivity.clickedDocument in the preview, zoomed in by pinching.
 */
public class PreviewPageFragment extends Fragment {
    private static final float MAX_ZOOM = 5f;
    /**
     * Index into clickedDocument's bitmap list; the empty constructor leaves it at 0, the first
     * page.
     */
    private int position;

    public PreviewPageFragment() {}

    @SuppressLint("ValidFragment")
    public PreviewPageFragment(int position) {
        this.position = position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ImageView image = new ImageView(getActivity());
        image.setImageBitmap(MainActivity.clickedDocument.getBitmapList().get(position));

        // The zoom stays between the whole page and MAX_ZOOM times it
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getActivity(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Scales multiply: at 4 a factor of 1.5 gives 6, clipped to 5; at 1 a
                        // factor of 0.8 gives 0.8, raised back to 1.
                        float zoom = Math.max(1f, Math.min(image.getScaleX() * detector.getScaleFactor(), MAX_ZOOM));
                        image.setScaleX(zoom);
                        image.setScaleY(zoom);
                        return true;
                    }
                });

        image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return scaleDetector.onTouchEvent(event);
            }
        });

        return image;
    }
}
