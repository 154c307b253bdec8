/*
 * Draws a volume bar from two rotated bitmaps, an empty track and the filled bar, blended with a
 * mask and scaled so that the image width fills the view width. setAngle stores the rotation and
 * invalidates the view, and onDraw repaints using the size recorded in onSizeChanged.
 */
package au.com.evrevio.lehrastudioultimate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class VolumeMeter extends View
{
    private Bitmap mImage=BitmapFactory.decodeResource(getResources(), R.drawable.volume);
    private Bitmap mEmptyBarImage=BitmapFactory.decodeResource(getResources(), R.drawable.playbar_empty);
    private Bitmap mMask=BitmapFactory.decodeResource(getResources(), R.drawable.volumemask);
    private int mPosX=0;
    private int mPosY=0;
    private final Paint maskPaint=new Paint();
    private final Paint imagePaint=new Paint();

	private float angle=0;
	private float imageWidth=0;
	private float viewWidth=1;
	private float viewHeight=1;

    public VolumeMeter(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // DST_OUT removes existing pixels where the mask is opaque, and DST_OVER puts each later
        // bitmap behind what is already drawn, so the draw order in onDraw matters.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        imageWidth = mImage.getWidth();
    }

    public void setAngle(float newAngle)
    {
    	angle=newAngle;
    	invalidate();
    }
    
    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld)
    {
        super.onSizeChanged(xNew, yNew, xOld, yOld);

        viewWidth = xNew;
        viewHeight = yNew;
    }
    
    @Override
    public void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        
        canvas.save();
        // Uniform scale: a 200-pixel image in a 100-pixel view draws at 0.5; viewWidth stays 1
        // until a size is known.
        float scale = viewWidth/imageWidth;
        canvas.scale(scale, scale);
        
        Matrix matrix = new Matrix();
        // Rotates about the point (w/2, w/2) in image coordinates, the centre of a square as wide
        // as the image.
        matrix.setRotate(angle, imageWidth/2.0f, imageWidth/2.f);

        canvas.drawBitmap(mMask, 0, 0, maskPaint);
        // With DST_OVER, the filled bar drawn next lands behind this empty bar.
        canvas.drawBitmap(mEmptyBarImage, matrix, imagePaint);
        canvas.drawBitmap(mImage, matrix, imagePaint);

        canvas.restore();
    }
}
