/*
 * An ImageView that sizes itself to its drawable's intrinsic aspect ratio along width, height or
 * both, optionally capping the space it may use at a fraction of a chosen ancestor's size. The
 * constructor reads the styled attributes once into final fields. onMeasure then takes the space
 * offered minus padding, shrinks it to the ancestor cap if one is set, and turns the drawable's
 * proportions into EXACTLY measure specs for ImageView.onMeasure. Without a drawable, without an
 * adjust flag, or with no usable intrinsic size, it measures exactly as a plain ImageView.
 */
package com.taldenix.atifaslamsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1 means no ancestor cap; otherwise onMeasure matches this id against each ancestor, walking
     * upward.
     */
    private final int relativeToId;
    /**
     * Both ratios default to 1, and the ancestor cap is applied only when at least one of them
     * differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Inflation constructor; passes default style 0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
        		R.styleable.AspectRatioImageView, defStyle, 0);
        // the adjust attribute holds flags: bit 1 = width, bit 2 = height
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Every attribute is read before this point, because the TypedArray may not be used after
        // recycle.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Padding is taken off so the ratio math works on the content area, and it is added back
        // when the exact specs are built.
        int widthMargin = getPaddingLeft() + getPaddingRight();
        int heightMargin = getPaddingTop() + getPaddingBottom();
        double iw,ih;
        double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - widthMargin;
        double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - heightMargin;
        
        // Limit the available size to a fraction of the ancestor with the configured id
        if ((relativeToId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
    		// The walk stops at the first ancestor with the matching id; if no ancestor matches,
    		// the offered size stays as it was.
    		View parent = (View)getParent();
    		while (parent != null) {
    			if (parent.getId() == relativeToId) {
    	            ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
    	            if (parentLayoutParams != null) {
	            		// A fixed positive layout size is preferred to the measured size, so
	            		// MATCH_PARENT and WRAP_CONTENT (negative values) fall back to the
	            		// ancestor's measured size. Example: layout width 1000, widthRatio 0.5,
	            		// horizontal padding 20 gives a cap of 480.
	            		double parentWidth = (parentLayoutParams.width > 0) ? (parentLayoutParams.width * widthRatio - widthMargin) : (parent.getMeasuredWidth() * widthRatio - widthMargin);
	            		double parentHeight = (parentLayoutParams.height > 0) ? (parentLayoutParams.height * heightRatio - heightMargin) : (parent.getMeasuredHeight() * heightRatio - heightMargin);
	            		// The cap only ever lowers the size, and only when it is positive.
	            		viewHeight = ((parentHeight > 0) && (viewHeight > parentHeight)) ? parentHeight : viewHeight;
	            		viewWidth = ((parentWidth > 0) && (viewWidth > parentWidth)) ? parentWidth : viewWidth;
    	            }
    	            break;
    			}
    			parent = (View)parent.getParent();
    		}
        }

        Drawable d = getDrawable();
        if (d != null) {
        	if (adjustWidth && adjustHeight) {
	            iw = d.getIntrinsicWidth();
	            ih = d.getIntrinsicHeight();
	            // Drawables with no intrinsic size report -1, so they fall back to default
	            // measuring.
	            if ((iw <= 0) || (ih <= 0)) {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            } else {
		            // Scale by the tighter axis so the result fits both. Example: area 400x300 and
		            // drawable 200x100 give scaleX 2 and scaleY 3, so scale 2 and a size of
		            // 400x200; the +0.5 rounds when cast to int.
		            double scaleX = Math.abs(viewWidth / iw);
		            double scaleY = Math.abs(viewHeight / ih);
		            double scale = Math.min(scaleX,scaleY);
		            viewWidth = (iw * scale) + 0.5;
		            viewHeight = (ih * scale) + 0.5;
		            
		            super.onMeasure(
		                    MeasureSpec.makeMeasureSpec((int)viewWidth + widthMargin, MeasureSpec.EXACTLY),
		                    MeasureSpec.makeMeasureSpec((int)viewHeight + heightMargin, MeasureSpec.EXACTLY));
	            }
        	} else if (adjustWidth) {
	            iw = d.getIntrinsicWidth();
	            if (iw <= 0) {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            } else {
		            // Height follows the width that was offered. Example: width 300 and drawable
		            // 200x100 give 150.5, which casts to 150; the width spec passes through
		            // unchanged.
		            viewHeight = (viewWidth * d.getIntrinsicHeight() / iw) + 0.5;
		            super.onMeasure(widthMeasureSpec,
		                    MeasureSpec.makeMeasureSpec((int)viewHeight + heightMargin, MeasureSpec.EXACTLY));
	            }
        	} else if (adjustHeight) {
	            ih = d.getIntrinsicHeight();
	            if (ih <= 0) {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            } else {
		            // Mirror of the width case. Example: height 150 and drawable 200x100 give a
		            // width of 300.5, which casts to 300.
		            viewWidth = (d.getIntrinsicWidth() * viewHeight / ih) + 0.5;
		            super.onMeasure(
		                    MeasureSpec.makeMeasureSpec((int)viewWidth + widthMargin, MeasureSpec.EXACTLY),
		                    heightMeasureSpec);
	            }
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
