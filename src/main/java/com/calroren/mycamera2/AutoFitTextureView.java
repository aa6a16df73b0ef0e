/*
 * A TextureView that, once given a width:height ratio, measures itself as the largest box of that
 * ratio within the size its parent offers. With no ratio set, it takes the offered size.
 */
package com.calroren.mycamera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AutoFitTextureView extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * Keeps the view at width:height (the picture's sides); 0 for either side lets it fill.
     */
    public void setAspectRatio(int width, int height){
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Either side being zero means no ratio was set, which also keeps the divisions below from
        // dividing by zero.
        if(ratioWidth == 0 || ratioHeight == 0){
            setMeasuredDimension(width, height);
        }
        else if(width < height * ratioWidth / ratioHeight){
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        }
        else{
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }


}
