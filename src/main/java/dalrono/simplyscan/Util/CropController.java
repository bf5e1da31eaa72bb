/*
 * Lets the user drag four corner views over a PaintView to mark a crop quadrilateral. Every touch
 * on the PaintView goes to one listener. A press picks the corner nearest the finger and stores
 * the finger's offset from that corner's margins. Moves and the release then reposition that same
 * corner by changing its FrameLayout margins, and the PaintView is redrawn after each event. The
 * chosen corner is kept in a field between events, so a move relies on an earlier press.
 */
package dalrono.simplyscan.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import dalrono.simplyscan.Views.DraggableCorner;
import dalrono.simplyscan.Views.PaintView;

public class CropController {

    //image view to track
    ImageView image;

    //paintview to draw on
    PaintView paintView;

    //corners
    public DraggableCorner c1, c2, c3, c4;
    /**
     * Set on each press and reused by the moves and the release that follow it.
     */
    DraggableCorner closestCorner;

    //parent
    Context context;

    //rules - safe zone, not used now
    public static final int RULES_SAFE_ZONE = 80;

    public CropController(Context c, ImageView image, final PaintView paintView,
                          DraggableCorner c1, DraggableCorner c2,
                          DraggableCorner c3, DraggableCorner c4) {
        context = c;

        this.c1 = c1;
        this.c2 = c2;
        this.c3 = c3;
        this.c4 = c4;

        this.image = image;

        this.paintView = paintView;

        // The listener must be installed here; no other method in this class registers for
        // touches.
        setTouchListener();

        paintView.invalidate();
    }

    //touches on the paint view pick the nearest corner and drag it with the finger
    private void setTouchListener() {
        paintView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final float X = event.getX();
                final float Y = event.getY();
                // Masking drops the pointer index bits, so the cases match for any pointer. Only
                // press, move and release reposition a corner.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        //find nearest corner when touched, then pass that object to the proper move/check method
                        closestCorner = nearestCorner(X, Y);
                        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) closestCorner.getLayoutParams();
                        // Offset from the finger to the corner's margin. For example, with
                        // leftMargin 200 and a press at X 230, xDelta is 30.
                        closestCorner.xDelta = Math.round(X) - lParams.leftMargin;
                        closestCorner.yDelta = Math.round(Y) - lParams.topMargin;
                        break;
                    case MotionEvent.ACTION_UP:
                        moveAndCheckCornerRules(false, closestCorner, X, Y);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // With xDelta 30, moving the finger to X 300 sets leftMargin to 270, so
                        // the corner keeps its offset from the finger instead of jumping under it.
                        moveAndCheckCornerRules(true, closestCorner, X, Y);
                        break;
                }
                v.invalidate();
                paintView.invalidate();
                // Returning true consumes the press, which is needed for the move and release
                // events to reach this listener.
                return true;
            }
        });
    }

    //find closest corner to finger press
    private DraggableCorner nearestCorner(float x, float y) {
        // Straight-line distance from the touch to each corner's x and y position.
        double c1DistanceFromPress = Math.sqrt(Math.pow(x - c1.getX(), 2) + Math.pow(y - c1.getY(), 2));
        double c2DistanceFromPress = Math.sqrt(Math.pow(x - c2.getX(), 2) + Math.pow(y - c2.getY(), 2));
        double c3DistanceFromPress = Math.sqrt(Math.pow(x - c3.getX(), 2) + Math.pow(y - c3.getY(), 2));
        double c4DistanceFromPress = Math.sqrt(Math.pow(x - c4.getX(), 2) + Math.pow(y - c4.getY(), 2));
        double closestCornerDistance = Math.min(Math.min(Math.min(c1DistanceFromPress, c2DistanceFromPress), c3DistanceFromPress), c4DistanceFromPress);
        // Exact equality works because the minimum is one of the four values. On a tie, the
        // lower-numbered corner wins, checked from c1 to c4.
        if (closestCornerDistance == c1DistanceFromPress) {
            return c1;
        } else if (closestCornerDistance == c2DistanceFromPress) {
            return c2;
        } else if (closestCornerDistance == c3DistanceFromPress) {
            return c3;
        } else {
            return c4;
        }
    }

    //when a new bitmap comes in, have every corner update its understanding of the image's pixel boundaries
    public void recalculateImageEdges(Bitmap bitmap) {
        c1.recalculateImageEdges(bitmap);
        c2.recalculateImageEdges(bitmap);
        c3.recalculateImageEdges(bitmap);
        c4.recalculateImageEdges(bitmap);
    }

    /**
     * Only the layout margins change here. The view's position follows after the next layout pass.
     */
    private void moveAndCheckCornerRules(boolean isMoving, DraggableCorner corner, float X, float Y) {
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) corner.getLayoutParams();

        layoutParams.leftMargin = Math.round(X) - corner.xDelta;
        layoutParams.topMargin = Math.round(Y) - corner.yDelta;
        layoutParams.rightMargin = -250; //-250, large negative margin makes sure the view can exit the screen
        layoutParams.bottomMargin = -250;
        corner.setLayoutParams(layoutParams);
    }
}
