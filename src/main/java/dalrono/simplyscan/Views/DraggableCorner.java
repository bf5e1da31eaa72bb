package dalrono.simplyscan.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Zero-size view whose margins mark one crop corner; whichCorner 0 to 3 means top left, top right,
 * bottom right and bottom left.
 */
public class DraggableCorner extends View {

    //save the layout's delta X and Y positions to track user movements
    public int xDelta;
    public int yDelta;

    //The pixels the image respects when laid out and scaled to the image view
    public int leftImageEdge, rightImageEdge, topImageEdge, bottomImageEdge;

    //track if the corner is the top left, top right, bottom right or bottom left
    public int whichCorner;

    /**
     * With zero size a corner's position is its getX and getY, and the half-size offsets used
     * elsewhere add nothing.
     */
    public static final int CORNER_WIDTH = 0;
    public static final int CORNER_HEIGHT = 0;

    //initial inset of the corners inside the image edges
    private static final int INITIAL_SIDE_MARGIN_INSIDE_IMAGE = 100;
    private static final int INITIAL_TOP_BOTTOM_MARGIN_INSIDE_IMAGE = 100;

    //data used for constructor with previous position given in, so the corners can be placed at their prior position
    private int previousLeftMargin = -99999;
    private int previousTopMargin = -99999;

    //context and views the corner is positioned against
    Context c;
    private ImageView image;
    private FrameLayout container;

    public DraggableCorner(Context context, int corner, ImageView image, FrameLayout container) {
        super(context);
        c = context;
        whichCorner = corner;
        this.image = image;
        this.container = container;
    }

    public DraggableCorner(Context context, int corner, ImageView image, FrameLayout container, int X, int Y) {
        super(context);
        c = context;
        whichCorner = corner;
        this.image = image;
        this.container = container;
        previousLeftMargin = X;
        previousTopMargin = Y;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Must run before setInitialPosition, which places corners from these edges. It needs the
        // image view to hold a BitmapDrawable and to have been measured already.
        calculateImageDimensionsOnScreen();
        getLayoutParams().height = CORNER_HEIGHT;
        getLayoutParams().width = CORNER_WIDTH;
        setClickable(true);
        setInitialPosition();
    }

    //Pixel calculations for where the image takes up space within its own container
    private void calculateImageDimensionsOnScreen() {
        //convert our image view to its source bitmap
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        //get image source ratios
        double bitmapRatio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
        //get image view dimensions aspect ratio
        double imageRatio = (double) image.getWidth() / (double) image.getHeight();
        // Assumes the bitmap is scaled to fit and centered. For example, a 1000x500 bitmap (ratio
        // 2.0) in an 800x800 view (ratio 1.0) gives drawnAreaYRatio 0.5 and a drawn height of 400.
        // The top edge is then 200, and the bottom edge is 600 when the container is also 800
        // high. Bottom and right edges are mirrored from the container size.
        if (bitmapRatio > imageRatio) {
            //drawn area of bitmap is some portion of the height of the image view, not 100%
            //imageRatio / bitmapRatio is a always a number less than 1, scale it by the height of the image view to get the % the image takes up of the ImageView
            double drawnAreaYRatio = imageRatio / bitmapRatio;
            double drawnHeight = drawnAreaYRatio * (double) image.getHeight();
            topImageEdge = (int) Math.round(((double) image.getHeight() - drawnHeight) / 2.0);
            bottomImageEdge = container.getHeight() - topImageEdge;
            leftImageEdge = 0;
            rightImageEdge = container.getWidth();
        } else {
            //drawn area of bitmap is some portion of the width of the image view, not 100%
            //bitmapRatio / imageRatio is a always a number less than 1, scale it by the width of the image view to get the % the image takes up of the ImageView
            double drawnAreaXRatio = bitmapRatio / imageRatio;
            double drawnWidth = drawnAreaXRatio * (double) image.getWidth();
            leftImageEdge = (int) Math.round(((double) image.getWidth() - drawnWidth) / 2.0);
            rightImageEdge = container.getWidth() - leftImageEdge;
            topImageEdge = 0;
            bottomImageEdge = container.getHeight();
        }
    }

    /**
     * Same arithmetic as calculateImageDimensionsOnScreen, but for a new bitmap. Corners that are
     * already placed keep their margins.
     */
    public void recalculateImageEdges(Bitmap bitmap) {
        //see code above - need bitmap to calculate ratios, image for image dimensions
        double bitmapRatio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
        double imageRatio = (double) image.getWidth() / (double) image.getHeight();
        if (bitmapRatio > imageRatio) {
            double drawnAreaYRatio = imageRatio / bitmapRatio;
            double drawnHeight = drawnAreaYRatio * (double) image.getHeight();
            topImageEdge = (int) Math.round(((double) image.getHeight() - drawnHeight) / 2.0);
            bottomImageEdge = container.getHeight() - topImageEdge;
            leftImageEdge = 0;
            rightImageEdge = container.getWidth();
        } else {
            double drawnAreaXRatio = bitmapRatio / imageRatio;
            double drawnWidth = drawnAreaXRatio * (double) image.getWidth();
            leftImageEdge = (int) Math.round(((double) image.getWidth() - drawnWidth) / 2.0);
            rightImageEdge = container.getWidth() - leftImageEdge;
            topImageEdge = 0;
            bottomImageEdge = container.getHeight();
        }
    }

    private void setInitialPosition() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
        if (previousLeftMargin > -10000) { //negative margins are allowed, only the sentinel value means no saved position
            //user has already moved corners, place corner at their previous position despite being recreated
            layoutParams.leftMargin = previousLeftMargin;
            layoutParams.topMargin = previousTopMargin;
        } else {
            //user has not moved corner, creating from scratch
            switch (whichCorner) {
                case 0: //top left corner
                    // Starts each corner 100 pixels inside the drawn image; e.g. edges left 0 and
                    // top 200 put the top left corner at 100, 300.
                    layoutParams.leftMargin = leftImageEdge + INITIAL_SIDE_MARGIN_INSIDE_IMAGE;
                    layoutParams.topMargin = topImageEdge + INITIAL_TOP_BOTTOM_MARGIN_INSIDE_IMAGE;
                    break;
                case 1: //top right corner
                    layoutParams.leftMargin = rightImageEdge - INITIAL_SIDE_MARGIN_INSIDE_IMAGE + CORNER_WIDTH;
                    layoutParams.topMargin = topImageEdge + INITIAL_TOP_BOTTOM_MARGIN_INSIDE_IMAGE;
                    break;
                case 2: //bottom right corner
                    layoutParams.leftMargin = rightImageEdge - INITIAL_SIDE_MARGIN_INSIDE_IMAGE + CORNER_WIDTH;
                    layoutParams.topMargin = bottomImageEdge - INITIAL_TOP_BOTTOM_MARGIN_INSIDE_IMAGE + CORNER_HEIGHT;
                    break;
                case 3: //bottom left corner
                    layoutParams.leftMargin = leftImageEdge + INITIAL_SIDE_MARGIN_INSIDE_IMAGE;
                    layoutParams.topMargin = bottomImageEdge - INITIAL_TOP_BOTTOM_MARGIN_INSIDE_IMAGE + CORNER_HEIGHT;
                    break;
            }
        }
        this.setLayoutParams(layoutParams);
        invalidate();
    }
}
