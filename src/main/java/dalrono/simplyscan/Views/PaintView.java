/*
 * Draws the crop outline for four DraggableCorner views. It uses a solid line around the
 * quadrilateral they form and a dashed 4-by-4 guide grid inside it. Corners arrive through
 * setCorners in the order top left, top right, bottom right, bottom left, and every line depends
 * on that order. CropController moves the corners and invalidates this view, and each redraw then
 * reads the corners' current positions. Until setCorners runs, the first corner is null and
 * nothing is drawn.
 */
package dalrono.simplyscan.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import dalrono.simplyscan.R;
import dalrono.simplyscan.Util.CropController;

public class PaintView extends View {

    DraggableCorner c1, c2, c3, c4;
    /**
     * Rebuilt on every onDraw call rather than kept between draws.
     */
    Paint normalLine, dashedLine;
    Context context;
    /**
     * Holds the canvas from the latest draw. It is only valid during that draw.
     */
    Canvas canvas;
    CropController controller;

    //constructors / parent init.
    public PaintView(Context context) {
        super(context);
        this.context = context;
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public void onDraw(Canvas canvas) {
        this.canvas = canvas;
        // Draws this view with a software layer instead of hardware acceleration.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        normalLine = new Paint();
        normalLine.setColor(context.getResources().getColor(R.color.lightbluegreen));
        normalLine.setStrokeWidth(5);
        normalLine.setFlags(Paint.ANTI_ALIAS_FLAG);
        dashedLine = new Paint();
        dashedLine.setColor(context.getResources().getColor(R.color.lightbluegreen));
        dashedLine.setStrokeWidth(3);
        dashedLine.setStyle(Paint.Style.STROKE);
        dashedLine.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The dash pattern is 5 pixels drawn, then 10 pixels skipped, repeated from the start of
        // each line.
        dashedLine.setPathEffect(new DashPathEffect(new float[]{5, 10}, 0));

        // Only c1 is checked, so setCorners must supply all four corners together.
        if (c1 != null) {
            //c1, c2 ,c3, c4 are the current corner coordinates
            float c1x = c1.getX() + DraggableCorner.CORNER_WIDTH / 2f;
            float c1y = c1.getY() + DraggableCorner.CORNER_HEIGHT / 2f;
            float c2x = c2.getX() + DraggableCorner.CORNER_WIDTH / 2f;
            float c2y = c2.getY() + DraggableCorner.CORNER_HEIGHT / 2f;
            float c3x = c3.getX() + DraggableCorner.CORNER_WIDTH / 2f;
            float c3y = c3.getY() + DraggableCorner.CORNER_HEIGHT / 2f;
            float c4x = c4.getX() + DraggableCorner.CORNER_WIDTH / 2f;
            float c4y = c4.getY() + DraggableCorner.CORNER_HEIGHT / 2f;

            //Main lines
            canvas.drawLine(c1x - 2, c1y, c2x + 2, c2y, normalLine);
            canvas.drawLine(c2x, c2y - 2, c3x, c3y + 2, normalLine);
            canvas.drawLine(c3x + 2, c3y, c4x - 2, c4y, normalLine);
            canvas.drawLine(c4x, c4y + 2, c1x, c1y - 2, normalLine);

            //used for testing to see image edges
            if (TESTING_ON) {
                canvas.drawLine(0, 500, c1.leftImageEdge, 500, normalLine);
                canvas.drawLine(c1.leftImageEdge, 800, c1x, 800, normalLine);
            }

            //midpoints of each line
            final float topLineMidPtX = (c1x + c2x) / 2;
            final float topLineMidPtY = (c1y + c2y) / 2;
            final float bottomLineMidPtX = (c3x + c4x) / 2;
            final float bottomLineMidPtY = (c3y + c4y) / 2;
            final float leftLineMidPtX = (c4x + c1x) / 2;
            final float leftLineMidPtY = (c4y + c1y) / 2;
            final float rightLineMidPtX = (c2x + c3x) / 2;
            final float rightLineMidPtY = (c2y + c3y) / 2;

            //midpoints of the midpoints to each side
            final float topLineLeftMidPtX = (c1x + topLineMidPtX) / 2;
            final float topLineLeftMidPtY = (c1y + topLineMidPtY) / 2;
            final float bottomLineLeftMidPtX = (c4x + bottomLineMidPtX) / 2;
            final float bottomLineLeftMidPtY = (c4y + bottomLineMidPtY) / 2;
            final float topLineRightMidPtX = (topLineMidPtX + c2x) / 2;
            final float topLineRightMidPtY = (topLineMidPtY + c2y) / 2;
            final float bottomLineRightMidPtX = (c3x + bottomLineMidPtX) / 2;
            final float bottomLineRightMidPtY = (c3y + bottomLineMidPtY) / 2;
            final float leftLineTopMidPtX = (c1x + leftLineMidPtX) / 2;
            final float leftLineTopMidPtY = (c1y + leftLineMidPtY) / 2;
            final float rightLineTopMidPtX = (c2x + rightLineMidPtX) / 2;
            final float rightLineTopMidPtY = (c2y + rightLineMidPtY) / 2;
            final float leftLineBottomMidPtX = (leftLineMidPtX + c4x) / 2;
            final float leftLineBottomMidPtY = (leftLineMidPtY + c4y) / 2;
            final float rightLineBottomMidPtX = (c3x + rightLineMidPtX) / 2;
            final float rightLineBottomMidPtY = (c3y + rightLineMidPtY) / 2;

            //Draw main dashed guide lines to connect the outside point pairs
            canvas.drawLine(topLineMidPtX, topLineMidPtY, bottomLineMidPtX, bottomLineMidPtY, dashedLine);
            canvas.drawLine(leftLineMidPtX, leftLineMidPtY, rightLineMidPtX, rightLineMidPtY, dashedLine);
            //Draw more detailed lines through the quarter points of each line
            canvas.drawLine(topLineLeftMidPtX, topLineLeftMidPtY, bottomLineLeftMidPtX, bottomLineLeftMidPtY, dashedLine);
            canvas.drawLine(topLineRightMidPtX, topLineRightMidPtY, bottomLineRightMidPtX, bottomLineRightMidPtY, dashedLine);
            canvas.drawLine(leftLineTopMidPtX, leftLineTopMidPtY, rightLineTopMidPtX, rightLineTopMidPtY, dashedLine);
            canvas.drawLine(leftLineBottomMidPtX, leftLineBottomMidPtY, rightLineBottomMidPtX, rightLineBottomMidPtY, dashedLine);
        }
    }

    //TEST settings
    private static boolean TESTING_ON = false;

    //external setup
    public void setCorners(DraggableCorner topLeftCorner, DraggableCorner topRightCorner, DraggableCorner bottomRightCorner, DraggableCorner bottomLeftCorner) {
        // Storage order is clockwise from the top left. onDraw relies on it to join c1-c2, c2-c3,
        // c3-c4 and c4-c1 as the four sides.
        c1 = topLeftCorner;
        c2 = topRightCorner;
        c3 = bottomRightCorner;
        c4 = bottomLeftCorner;
    }
}
