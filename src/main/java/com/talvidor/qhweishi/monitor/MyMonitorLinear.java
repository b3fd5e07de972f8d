/*
 * Compound row view that inflates an icon, a name, a status text and an arrow into itself. Callers
 * fill it with setData or setText. setArrowVisible swaps the status for the arrow, and cutArrow
 * picks which way the arrow points.
 */
package com.talvidor.qhweishi.monitor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.talvidor.qhweishi.R;

public class MyMonitorLinear extends LinearLayoutCompat {
    private ImageView mImageView;
    private TextView mNameText;
    private TextView mStatusText;
    private ImageView mImageArrow;

    /**
     * Inflating with this as root attaches the children directly, which is what lets the
     * findViewById calls below find them.
     */
    public MyMonitorLinear(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.my_monitor_detail_linear,this);
         mImageView=findViewById(R.id.my_monitor_image);
         mNameText=findViewById(R.id.my_monitor_name);
         mStatusText=findViewById(R.id.my_monitor_status);
         mImageArrow=findViewById(R.id.my_monitor_arrow);
    }
    public void setData(Drawable drawable,String name,String status){
        mImageView.setImageDrawable(drawable);
        mNameText.setText(name);
        mStatusText.setText(status);
    }
    public void setText(String text){
        mStatusText.setText(text);
    }
    public void setArrowVisible(){
        // GONE rather than INVISIBLE, so the status stops taking space and the arrow takes its
        // place.
        mStatusText.setVisibility(GONE);
        mImageArrow.setVisibility(VISIBLE);
    }
    public void cutArrow(boolean pointRight){
        Drawable arrowRight = getResources().getDrawable(R.drawable.ic_key_arrow_right);
        Drawable arrowDown = getResources().getDrawable(R.drawable.ic_key_arrow_down);
        // 根据pointRight的值进行切换
        if (pointRight) {
            mImageArrow.setImageDrawable(arrowRight);
        } else {
            mImageArrow.setImageDrawable(arrowDown);
        }
    }
    public void setTextColor(String color){
        // The colour string must be something Color.parseColor accepts, such as "#RRGGBB";
        // anything else throws IllegalArgumentException.
        mStatusText.setTextColor(Color.parseColor(color));
    }
}
