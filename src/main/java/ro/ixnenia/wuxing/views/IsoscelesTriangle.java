/*
 * Draws, inside a mBaseLength by mHeight box, an isosceles triangle pointing north, south, east or
 * west. It fills the two box corners beside the apex with a second colour. The attribute
 * constructor reads size, direction and colours. init then builds both paints and both paths once,
 * and onDraw only draws them. The one-argument constructor leaves every field at 0, which gives an
 * empty box, colour 0 and the NORTH direction.
 */
package ro.ixnenia.wuxing.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import ro.ixnenia.wuxing.R;

public class IsoscelesTriangle extends View {

    /**
     * These codes are the integer values expected for the direction attribute read at index 2.
     */
    private static final int EAST = 2;
    private static final int WEST = 3;
    private static final int SOUTH = 1;
    private static final int NORTH = 0;

    private int mBaseLength;
    private int mHeight;
    private int mDirection;
    private int mMainFillColor;
    private int mSecondaryFillColor;

    Path mainTrianglePath;
    Paint mainTrianglePaint;

    Path secondaryTrianglesPath;
    Paint secondaryTrianglesPaint;


    public IsoscelesTriangle(Context context) {
        super(context);
        this.init(context);
    }

    public IsoscelesTriangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IsoscelesTriangle, 0, 0);
        try {
            // Attributes are read by position in R.styleable.IsoscelesTriangle: base, height,
            // direction, main colour, secondary colour. getDimension's defaults are in pixels.
            this.mBaseLength = (int)a.getDimension(0, 50);
            this.mHeight = (int)a.getDimension(1, 50);
            this.mDirection = a.getInteger(2, 0);
            this.mMainFillColor = a.getColor(3, Color.BLACK);
            this.mSecondaryFillColor = a.getColor(4, Color.BLACK);
        } finally {
            // Recycling in finally returns the TypedArray even when a read throws.
            a.recycle();
        }

        this.init(context);
    }

    private void init(Context context) {

        mainTrianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainTrianglePaint.setStyle(Paint.Style.FILL);
        mainTrianglePaint.setColor(this.mMainFillColor);

        secondaryTrianglesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondaryTrianglesPaint.setStyle(Paint.Style.FILL);
        secondaryTrianglesPaint.setColor(this.mSecondaryFillColor);

        /**
         * Get the top vertex of the triangle.
         */
        Point topVertex = this.getTopVertex(this.mDirection);

        mainTrianglePath = this.getMainTriangle(topVertex, this.mBaseLength, this.mDirection);
        secondaryTrianglesPath = this.getSecondaryTriangles(topVertex, this.mBaseLength, this.mDirection);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The main triangle and the corner triangles share only edges, so drawing order affects
        // only antialiased edges.
        canvas.drawPath(mainTrianglePath, mainTrianglePaint);
        canvas.drawPath(secondaryTrianglesPath, secondaryTrianglesPaint);
    }

    /**
     * The apex sits at the middle of the box edge named by the direction. Example: NORTH with base
     * 50 and height 50 gives (25, 0). An unrecognised direction leaves (0, 0).
     */
    private Point getTopVertex(int direction) {
        Point p = new Point();
        switch(direction) {
            case IsoscelesTriangle.NORTH: {
                p.x = this.mBaseLength / 2;
                p.y = 0;
                break;
            }
            case IsoscelesTriangle.EAST: {
                p.x = this.mBaseLength;
                p.y = this.mHeight / 2;
                break;
            }
            case IsoscelesTriangle.SOUTH: {
                p.x = this.mBaseLength / 2;
                p.y = this.mHeight;
                break;
            }
            case IsoscelesTriangle.WEST: {
                p.x = 0;
                p.y = this.mHeight / 2;
                break;
            }
        }

        return p;
    }

    /**
     * The base lies on the box edge opposite the apex. For EAST and WEST the base is a vertical
     * side mHeight long, while mBaseLength is the horizontal extent. The direction must be 0 to 3,
     * or the base points stay null and lineTo throws.
     */
    private Path getMainTriangle(Point topVertex, int baseLength, int direction) {
        Point baseVertexA = null;
        Point baseVertexB = null;

        switch(direction) {
            case IsoscelesTriangle.NORTH: {
                baseVertexA = new Point(0, this.mHeight);
                baseVertexB = new Point(baseLength, this.mHeight);
                break;
            }
            case IsoscelesTriangle.EAST: {
                baseVertexA = new Point(0, 0);
                baseVertexB = new Point(0, this.mHeight);
                break;
            }
            case IsoscelesTriangle.SOUTH: {
                baseVertexA = new Point(0, 0);
                baseVertexB = new Point(baseLength, 0);
                break;
            }
            case IsoscelesTriangle.WEST: {
                baseVertexA = new Point(baseLength, 0);
                baseVertexB = new Point(baseLength, this.mHeight);
                break;
            }
        }

        Path trianglePath = new Path();

        trianglePath.moveTo(topVertex.x, topVertex.y);
        trianglePath.lineTo(baseVertexA.x, baseVertexA.y);
        trianglePath.lineTo(baseVertexB.x, baseVertexB.y);
        trianglePath.lineTo(topVertex.x, topVertex.y);

        return trianglePath;
    }

    /**
     * One closed path traces both corner triangles, which touch at the apex. Example: NORTH with
     * base 50 and height 50 goes (25,0) → (0,50) → (0,0) → (50,0) → (50,50) → (25,0). That covers
     * the left triangle (0,0),(0,50),(25,0) and the right one (25,0),(50,0),(50,50).
     */
    private Path getSecondaryTriangles(Point topVertex, int baseLength, int direction) {
        Point baseVertexA = null;
        Point baseVertexB = null;

        Point baseVertexC = null;
        Point baseVertexD = null;

        switch(direction) {
            case IsoscelesTriangle.NORTH: {
                baseVertexA = new Point(0, this.mHeight);
                baseVertexB = new Point(0, 0);

                baseVertexC = new Point(baseLength, this.mHeight);
                baseVertexD = new Point(baseLength, 0);
                break;
            }
            case IsoscelesTriangle.EAST: {
                baseVertexA = new Point(0, 0);
                baseVertexB = new Point(baseLength, 0);

                baseVertexC = new Point(0, this.mHeight);
                baseVertexD = new Point(baseLength, this.mHeight);
                break;
            }
            case IsoscelesTriangle.SOUTH: {
                baseVertexA = new Point(0, 0);
                baseVertexB = new Point(0, this.mHeight);

                baseVertexC = new Point(baseLength, 0);
                baseVertexD = new Point(baseLength, this.mHeight);
                break;
            }
            case IsoscelesTriangle.WEST: {
                baseVertexA = new Point(baseLength, 0);
                baseVertexB = new Point(0, 0);

                baseVertexC = new Point(baseLength, this.mHeight);
                baseVertexD = new Point(0, this.mHeight);
                break;
            }
        }

        Path trianglesSet = new Path();

        trianglesSet.moveTo(topVertex.x, topVertex.y);
        trianglesSet.lineTo(baseVertexA.x, baseVertexA.y);
        trianglesSet.lineTo(baseVertexB.x, baseVertexB.y);
        trianglesSet.lineTo(baseVertexD.x, baseVertexD.y);
        trianglesSet.lineTo(baseVertexC.x, baseVertexC.y);
        trianglesSet.lineTo(topVertex.x, topVertex.y);

        return trianglesSet;
    }
}
