package turtle.emo.onlinemusic.in;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * This subclass of {@link ImageView} scales it to maintain its aspect ratio.
 * The ImageView can either match its drawable's width, height, or both.
 * 
 * The drawable will fit width wise or fit height wise depending upon the
 * xml values.
 * 
 * The available size can additionally be limited to a ratio of the size of
 * an ancestor view given by its id.
 */
public class AspectRatioImageView extends ImageView {

	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	private final boolean matchWidth;
	private final boolean matchHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// By default nothing is matched, no ancestor is used (-1) and both ratios are 1.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);

		// bit 1 matches the width, bit 2 matches the height
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_match, 0) & 0x01) == 0x01;
		// A value of 3 sets both bits, so the drawable is fitted inside both limits.
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_match, 0) & 0x02) == 0x02;
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a
				.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Get measure specs
		int wLimitMode = MeasureSpec.getMode(widthMeasureSpec);
		int hLimitMode = MeasureSpec.getMode(heightMeasureSpec);
		int wLimitSize = MeasureSpec.getSize(widthMeasureSpec);
		int hLimitSize = MeasureSpec.getSize(heightMeasureSpec);

		int wPadding = getPaddingLeft() + getPaddingRight();
		int hPadding = getPaddingTop() + getPaddingBottom();

		// with padding removed, maximum size ImageView can be, if specified
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - wPadding;
		// This limit can be zero or negative when the spec size is smaller than the padding.
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - hPadding;

		// The ancestor walk is skipped unless an id is given and at least one ratio differs from
		// 1.
		if( (ratioParentId != -1) && 
			((widthRatio != 1.0) || (heightRatio != 1.0))) {
			ViewParent p = getParent();
			while(p != null) {
				View pView = (View) p;
				if(pView.getId() == ratioParentId) {
					ViewGroup.LayoutParams lp = pView.getLayoutParams();
					double w = -1;
					double h = -1;
					if(lp != null) {
						/*
						 * Without an explicit size in the LayoutParams the
						 * measured size of the view is used.
						 */
						if(lp.width > 0) {
							w = lp.width * widthRatio - wPadding;
						} else {
							// For example, an ancestor measured 400 wide with ratio 0.5 and 20
							// padding limits the width to 180.
							w = pView.getMeasuredWidth() * widthRatio - wPadding;
						}
						if(lp.height > 0) {
							h = lp.height * heightRatio - hPadding;
						} else {
							h = pView.getMeasuredHeight() * heightRatio - hPadding;
						}
					}
					// The ancestor can only shrink the limits. A non-positive result, such as no
					// LayoutParams or a zero measured size, is ignored.
					if(w > 0) {
						if(maxWidth > w) {
							maxWidth = w;
						}
					}
					if(h > 0) {
						if(maxHeight > h) {
							maxHeight = h;
						}
					}
					// The nearest ancestor with the id wins.
					break;
				} else {
					p = pView.getParent();
				}
			}
		}
		
		Drawable d = getDrawable();
		
		/*
		 * Bail and use the default measurement if no drawable is present.
		 */
		if(d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if((matchWidth) && (matchHeight)) {
			double dWidth = d.getIntrinsicWidth();
			double dHeight = d.getIntrinsicHeight();
			double vWidth = maxWidth;
			double vHeight = maxHeight;
			
			/*
			 * Bail and set the size if the intrinsic size of the drawable is zero
			 */
			if((dWidth <= 0) || (dHeight <= 0)) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			double scaleW = Math.abs(vWidth/dWidth);
			double scaleH = Math.abs(vHeight/dHeight);
			// The smaller scale keeps both sides inside the limits. A 200x100 drawable in 300x300
			// gives scales 1.5 and 3, so it becomes 300x150.
			double scale = Math.min(scaleW, scaleH);
			
			double mvWidth = (dWidth * scale);
			double mvHeight = (dHeight * scale);

			// Adding 0.5 before the cast rounds to the nearest pixel. Padding is added back
			// because the spec size includes it.
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(
							(int)(0.5 + mvWidth) + wPadding,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(
							(int) (0.5 + mvHeight) + hPadding,
							MeasureSpec.EXACTLY));
			return;
		}
		
		if(matchWidth) {
			double ivWidth = d.getIntrinsicWidth();
			/*
			 * Bail and set the size if the intrinsic size of the drawable is zero
			 */
			if(ivWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			double textureWidth = ivWidth;
            double textureHeight = d.getIntrinsicHeight();
            
            // The incoming width spec is kept and only the height is derived. A width of 300 with
            // a 200x100 drawable gives a height of 150 plus padding.
            double scaledHeight = maxWidth * textureHeight / textureWidth;
            
            super.onMeasure(widthMeasureSpec, 
            		MeasureSpec.makeMeasureSpec((int)(0.5 + scaledHeight) + hPadding, MeasureSpec.EXACTLY));
			return;
		}

		if(matchHeight) {
			double ivHeight = d.getIntrinsicHeight();
			/*
			 * Bail and set the size if the intrinsic size of the drawable is zero
			 */
			if(ivHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			double textureWidth = d.getIntrinsicWidth();
            double textureHeight = ivHeight;
            
            // This mirrors the width case: the height spec is kept and only the width is derived.
            double scaledWidth = maxHeight * textureWidth / textureHeight;
            
            super.onMeasure(MeasureSpec.makeMeasureSpec(
            		(int)(0.5 + scaledWidth) + wPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
			return;
		}

		// With neither bit set, the default ImageView measurement applies.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
