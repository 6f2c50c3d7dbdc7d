/*
 * A touch overlay view that draws a green crop frame over an image shown beneath it and lets the
 * user drag one edge, a corner or the whole frame. Giving it an image size, through setImageView
 * or Show with a file, builds a matrix that fits the image inside the display less a margin, and
 * the frame starts as the whole mapped image. On each move, setTouchPos decides which edges are
 * held and updateRect rebuilds the frame from the snapshot taken when the grab began, kept inside
 * the image and above a minimum size. Callers read the crop either in image pixels through the
 * inverted matrix or as view offsets and scales. An image size must be set before drawing or
 * touch, since the frame is null until then.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class SNCropImageViewer extends View implements View.OnTouchListener {

	private SNGLImageView mImageView;
	private float mImageWidth, mImageHeight;	//image size in image pixels
	private Matrix mMatrix;
	private Paint mPaint;
	private RectF mRect;  //crop area
	private RectF mImageRect;  //image area
	/**
	 * Up to two edges held by the current drag, for example LEFT and TOP for a corner; both NONE
	 * means nothing is grabbed.
	 */
	private TouchPos[] mTouchPos;
	/**
	 * Touch point where the current grab began; offsets are measured from it, not from the
	 * previous event.
	 */
	private PointF mLastTouch;
	private float mWidth,mHeight;
	private Context mContext;
	private PointF mCurrentTouch;
	private float mImageYTranslate = 0;	//image Y transform 
	private float mImageScale = 1.f;	//image scaling
	boolean mIsClick = false;

	/**
	 * Measured view width, used to set the frame's minimum size at a tenth of it.
	 */
	private int mWidthScreen;
	private CountDownTimer mTimer;
	private boolean mIsImageViewSet = false;
	/**
	 * Frame as it was when the grab began; adding the total finger offset to it keeps rounding
	 * from building up over many moves.
	 */
	private RectF mSavedRect;
	/**
	 * A 60 by 60 square in image pixels that initMatrix turns into view pixels; it sets the
	 * smallest frame when it is larger than a tenth of the width.
	 */
	private RectF mMinRect = null;

	public SNCropImageViewer(Context context){
		super(context);
		mContext = context;
		init();
	}
	
	public SNCropImageViewer(Context context, AttributeSet attr){
		super(context,attr);
		mContext = context;
		init();
	}
	
	public void Hide(){
		setVisibility(View.GONE);
	}

	public void SetAlpha(int a){
		mPaint.setAlpha(a);
	}

	public void Show(){
		setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the frame over the whole image of fileName (in the notes folder) as drawn under this
	 * overlay in view, turned by rotation degrees in quarter turns as the renderer turns it.
	 */
	public void Show(GLSurfaceView view, int rotation, String fileName){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(SNDataManager.filesDirectoryPath(view.getContext()) + "/" + fileName, options);
		// At 90 or 270 degrees, width and height swap, since 270 / 90 is 3 and 3 % 2 is 1.
		boolean turned = (rotation / 90) % 2 == 1;
		setImageSize(turned ? options.outHeight : options.outWidth, turned ? options.outWidth : options.outHeight);
		Show();
	}

	private int dp2px(int dp){
		float density = getContext().getResources().getDisplayMetrics().density;
		return (int)((dp * density) + 0.5);
	}

	//distance between current point and point (x, y)
	private float getDistance(float x, float y){
		float x_ = (mCurrentTouch.x - x);
		float y_ = (mCurrentTouch.y - y);
		return (float)Math.sqrt(x_ * x_ + y_ * y_);
	}

	private void init(){
		mMatrix = new Matrix();
		mPaint = new Paint();
		mTouchPos = new TouchPos[]{TouchPos.NONE, TouchPos.NONE};
		mLastTouch = new PointF();
		mCurrentTouch = new PointF();

		// Clears mIsClick 200 ms after a press; a release clears it sooner.
		mTimer = new CountDownTimer(200, 200){

			@Override
			public void onFinish() {
				mIsClick = false;
			}

			@Override
			public void onTick(long millisUntilFinished) {

			}
			
		};

		setOnTouchListener(this);

		mMinRect = new RectF(0,0,60,60);
	}

	/**
	 * Fits the image into the display less a 40dp margin on each side, keeping its aspect, and
	 * centres it on the other axis. Example: a 1080 by 1920 display at density 3 gives a 120 px
	 * margin and an 840 by 1680 area. A 1000 by 2000 image (h2w 2) needs 1680 px of height at full
	 * width, which is not above 1680, so it spans x 120 to 960 and y 120 to 1800, at a scale of
	 * 0.84.
	 */
	private void initMatrix(){
		int margin = 40;
		int realMargin = dp2px(margin);
		mMatrix.reset();
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();

		float reductionScale = 0;
		float matrix_h = mImageHeight;
		float matrix_w = mImageWidth;

		float h2w = matrix_h/matrix_w;

		float width = mWidth;

		//draw area
		RectF makeRect = null;

		float availableWidth = width - realMargin*2;
		float availableHeight = mHeight - realMargin*2;

		// if height is larger than width -> height = availableHeight , width = height/h2w
		if((availableWidth * h2w) > availableHeight){
			makeRect = new RectF(((mWidth - availableHeight/h2w)/2),realMargin,(mWidth -
					(mWidth - availableHeight/h2w)/2),realMargin + availableHeight);
		}else{
			makeRect = new RectF(realMargin,((mHeight - (availableWidth*h2w))/2),
					(mWidth - realMargin),((mHeight - (availableWidth*h2w))/2)+availableWidth*h2w);
		}

		reductionScale = makeRect.width()/mImageWidth;

		//matrix is used to move image
		mMatrix.postScale(reductionScale, reductionScale);
		mMatrix.postTranslate(makeRect.left,makeRect.top);

		// Maps in place, so mMinRect now holds view pixels at this scale.
		mMatrix.mapRect(mMinRect);
	}

	/**
	 * The Y offset is the view's screen top as a fraction of the display height. The scale comes
	 * from the image's limiting side, measured against the display below that top.
	 */
	private void initImageOutputParams(){
		int[] location = new int[2];
		this.getLocationOnScreen(location);	//display position
		float DH2DW = mHeight/mWidth;
		float IH2IW = mImageRect.height()/mImageRect.width();
		mImageYTranslate = -1.f * location[1] / mHeight;
		// image is relatively wider than the display: scale by width
		if(IH2IW < DH2DW){
			mImageScale = mImageRect.width()/mWidth;
		}else{
			mImageScale = mImageRect.height()/(mHeight-location[1]);
		}
	}

	//check touch point
	private boolean setTouchPos(){
		float x = mCurrentTouch.x;
		float y = mCurrentTouch.y;
		float x1 = x - mRect.left;	//difference between left side and x
		float x2 = x - mRect.right;	//difference between right side and x
		float y1 = y - mRect.top;	//difference between top side and y
		float y2 = y - mRect.bottom;	//difference between bottom side and y
		//pick the grabbed edges only when none is held yet
		if(mTouchPos[0] == TouchPos.NONE && mTouchPos[1] == TouchPos.NONE){
			mLastTouch.x = mCurrentTouch.x;
			mLastTouch.y = mCurrentTouch.y;
			int s = 0;
			// The y checks limit the hit to the edge's span, extended 20 px past each end.
			if(Math.abs(x1) < 20 && y1 > -20 && y2 < 20){
				mTouchPos[s++] = TouchPos.LEFT;
			}
			if(Math.abs(y1) < 20 && x1 > -20 && x2 < 20){
				mTouchPos[s++] = TouchPos.TOP;
			}
			// The s < 2 check keeps the matches within the two slots.
			if(Math.abs(x2) < 20 && s < 2 && y1 > -20 && y2 < 20 ){
				mTouchPos[s++] = TouchPos.RIGHT;
			}
			if(Math.abs(y2) < 20 && s < 2 && x1 > -20 && x2 < 20){
				mTouchPos[s++] = TouchPos.BOTTOM;
			}
			if(x1 > 20 && x2 < -20 && y1 > 20 && y2 < -20){
				mTouchPos[0] = TouchPos.ALL;
				mTouchPos[1] = TouchPos.NONE;
				s++;
			}
			if(getDistance(mRect.left,mRect.top)<40){
				mTouchPos[0] = TouchPos.LEFT;
				mTouchPos[1] = TouchPos.TOP;
				s++;
			}
			if(getDistance(mRect.right,mRect.top)<40){
				mTouchPos[0] = TouchPos.RIGHT;
				mTouchPos[1] = TouchPos.TOP;
				s++;
			}
			if(getDistance(mRect.left,mRect.bottom)<40){
				mTouchPos[0] = TouchPos.LEFT;
				mTouchPos[1] = TouchPos.BOTTOM;
				s++;
			}
			if(getDistance(mRect.right,mRect.bottom)<40){
				mTouchPos[0] = TouchPos.RIGHT;
				mTouchPos[1] = TouchPos.BOTTOM;
				s++;
			}
			// Snapshot of the frame that updateRect applies the total offset to.
			if(s > 0){
				mSavedRect = new RectF(mRect);
			}
			if(s != 0){
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Sets each held edge to its saved position plus the finger's offset since the grab. It then
	 * clamps the frame to the image's mapped bounds and rejects sizes at or below the minimum. ALL
	 * clamps each side on its own, so dragging the whole frame into an image edge shrinks it.
	 */
	private void updateRect(){
		RectF saveRect = new RectF(mRect);
		for(TouchPos pos: mTouchPos){
			switch(pos){
			case TOP:
				mRect.top = mCurrentTouch.y - mLastTouch.y + mSavedRect.top;
				break;
			case LEFT:
				mRect.left = mCurrentTouch.x - mLastTouch.x + mSavedRect.left;
				break;
			case RIGHT:
				mRect.right = mCurrentTouch.x - mLastTouch.x + mSavedRect.right;
				break;
			case BOTTOM:
				mRect.bottom = mCurrentTouch.y - mLastTouch.y + mSavedRect.bottom;
				break;
			case ALL:
				mRect.left = mCurrentTouch.x - mLastTouch.x+ mSavedRect.left;
				mRect.right = mCurrentTouch.x - mLastTouch.x+ mSavedRect.right;
				mRect.top = mCurrentTouch.y - mLastTouch.y+ mSavedRect.top;
				mRect.bottom = mCurrentTouch.y - mLastTouch.y+ mSavedRect.bottom;
				break;
			default:
				break;
			}
		}
		RectF source = new RectF(0,0,mImageWidth,mImageHeight);
		RectF target = new RectF();
		mMatrix.mapRect(target,source);

		if(mRect.top < target.top){
			mRect.top = target.top;
		}
		if(mRect.left < target.left){
			mRect.left = target.left;
		}
		if(mRect.right > target.right){
			mRect.right = target.right;
		}
		if(mRect.bottom > target.bottom){
			mRect.bottom = target.bottom;
		}
		// Example: a width of 1080 gives a 108 px minimum, which beats the 50.4 px mapped square
		// at scale 0.84.
		double minWidth = mWidthScreen * 0.1;
		double minHeight = minWidth;
		if(minWidth < mMinRect.width()){
			minWidth = Math.floor(mMinRect.width());
			minHeight = Math.floor(mMinRect.height());
		}
		// If the frame is too narrow or too short, that axis goes back to its values from before
		// this move, while the other axis keeps its change.
		if((mRect.right - mRect.left) <= minWidth ){
			mRect.right = saveRect.right;
			mRect.left = saveRect.left;
		}
		if((mRect.bottom - mRect.top) <= minHeight){
			mRect.bottom = saveRect.bottom;
			mRect.top = saveRect.top;
		}


	}

	//return cropped image area
	public RectF getCroppedRect(){
		// Undoes the fit scale and offset, so the frame comes out in image pixels.
		Matrix rev = new Matrix();
		mMatrix.invert(rev);
		RectF out = new RectF();
		rev.mapRect(out,mRect);
		return out;
	}


	//frame offset and size in view pixels from the image's top left, and view pixels per image pixel
	public float getSrcViewXOffset(){
		return mRect.left - mImageRect.left;
	}

	public float getSrcViewYOffset(){
		return mRect.top - mImageRect.top;
	}

	public float getSrcViewWidth(){
		return mRect.width();
	}

	public float getSrcViewHeight(){
		return mRect.height();
	}

	public float getSrcImageScale(){
		// Equals the fit scale from initMatrix, since mImageRect is the whole image mapped.
		return mImageRect.width() / mImageWidth;
	}

	//get Y Transform for displaying cropped image in proper position
	public float getYTranslate(){
		return mImageYTranslate;
	}

	//get scaling factor for displaying cropped image in proper size
	public float getImageScale(){
		return mImageScale;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws the frame outline, then at each corner two filled bars that form an L outside the
		// frame, 5dp thick and three times that long.
		super.onDraw(canvas);
		mPaint.setColor(Color.GREEN);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		canvas.drawRect(mRect, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		int handleSize = dp2px(5);
		canvas.drawRect(mRect.left - handleSize,mRect.top,mRect.left ,mRect.top + handleSize*3,mPaint);
		canvas.drawRect(mRect.left - handleSize,mRect.top - handleSize,mRect.left + handleSize*3,mRect.top,mPaint);
		canvas.drawRect(mRect.right,mRect.top,mRect.right + handleSize,mRect.top + handleSize*3,mPaint);
		canvas.drawRect(mRect.right - handleSize*3,mRect.top - handleSize,mRect.right + handleSize,mRect.top,mPaint);
		canvas.drawRect(mRect.left - handleSize,mRect.bottom - handleSize*3,mRect.left,mRect.bottom + handleSize,mPaint);
		canvas.drawRect(mRect.left - handleSize,mRect.bottom,mRect.left + handleSize*3,mRect.bottom + handleSize,mPaint);
		canvas.drawRect(mRect.right,mRect.bottom - handleSize*3,mRect.right + handleSize,mRect.bottom + handleSize,mPaint);
		canvas.drawRect(mRect.right - handleSize*3,mRect.bottom,mRect.right + handleSize,mRect.bottom + handleSize,mPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidthScreen = View.MeasureSpec.getSize(widthMeasureSpec);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every event so that moves keep arriving. The grab is picked on the first move
		// rather than on the press, so mLastTouch is the point of that first move.
		mCurrentTouch.x = event.getX();
		mCurrentTouch.y = event.getY();
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch(action){
		case MotionEvent.ACTION_DOWN:
			mIsClick = true;
			mTimer.start();
			break;
		case MotionEvent.ACTION_MOVE:
			if(setTouchPos()){
				updateRect();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if(mIsClick){
				mIsClick = false;
			}
			// Releasing or a cancel clears the grab, so the next drag picks edges again.
			mTouchPos = new TouchPos[]{TouchPos.NONE, TouchPos.NONE};
			break;
		}
		invalidate();
		return true;
	}

	public void reset(){
		mMatrix = new Matrix();
		mPaint = new Paint();

		// mRect is null until an image is set again, and drawing and touch handling both read
		// it.
		mImageView = null;
		mTouchPos = new TouchPos[]{TouchPos.NONE, TouchPos.NONE};
		mLastTouch = new PointF();
		mCurrentTouch = new PointF();
		mImageYTranslate = 0;	//image Y transform 
		mImageScale = 1.f;	//image scaling
		mIsClick = false;
		mIsImageViewSet = false;
		mRect = null;
		mImageRect = null;

		mSavedRect = null;
		mMinRect = new RectF(0,0,60,60);
	}

	//set image
	public void setImageView(SNGLImageView imageView){
		this.mImageView = imageView;
		setImageSize(imageView.getImageWidth(), imageView.getImageHeight());
	}

	private void setImageSize(float width, float height){
		// Order matters: initMatrix sets the matrix and display size that the mapping and
		// initImageOutputParams then read.
		mImageWidth = width;
		mImageHeight = height;
		initMatrix();
		RectF imageRect = new RectF(0,0,mImageWidth,mImageHeight);
		mRect = new RectF();
		mImageRect = new RectF();
		mMatrix.mapRect(mRect,imageRect);
		mMatrix.mapRect(mImageRect,imageRect);
		initImageOutputParams();
		mIsImageViewSet = true;
	}

	public boolean isImageViewSet(){
		return mIsImageViewSet;
	}
}
