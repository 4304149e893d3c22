/*
 * Compound back control that inflates its own layout into itself and can replace the label from
 * the android:text XML attribute.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;

/**
 * 显示返回图标的View
 */
public class BackView extends LinearLayout {

    public BackView(Context context) {
        super(context);
        // Instances created in code pass null attrs, so the layout's default back text stays.
        init(context, null, 0);
    }

    public BackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * The layout is inflated into this view itself. If attrs are given, the BackView styleable's
     * android:text, when non-empty, replaces the back text.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.view_back, this);
        TextView backText = (TextView) findViewById(R.id.backText);

        // Load attributes
        if(attrs!=null){
	        final TypedArray a = context.obtainStyledAttributes(
	                attrs, R.styleable.BackView, defStyle, 0);
	        // A missing attribute gives null here. The emptiness check then keeps the layout's
	        // default label.
	        String text = a.getString(R.styleable.BackView_android_text);
	        if(!StringUtil.isEmptyOrNull(text)){
	        	backText.setText(text);
	        }
	
	        // The TypedArray is recycled once the text is read, as the framework requires.
	        a.recycle();
        }
    }
}
