/*
 * A single cell that shows a Customization's image, loaded by URL through CacheableImageView, and
 * its name in an ExTextView.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talvitia.mmx.R;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.domain.Customization;

public class CustomizationItemView extends LinearLayout {
	private View rootView;
	private CacheableImageView imageView;
	private ExTextView textView;
	private Customization custom;
	
	public CustomizationItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public CustomizationItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CustomizationItemView(Context context) {
		super(context);
		initView(context);
	}
	
	public void destroy(){
		imageView.destroy();
	}
	
	/**
	 * Inflating with this as the parent attaches the layout's views under this LinearLayout, so
	 * the lookups below search this view's own children.
	 */
	private void initView(Context context){
		rootView = LayoutInflater.from(context).inflate(R.layout.view_custom_item,this);
		imageView = (CacheableImageView)rootView.findViewById(R.id.image);
		textView = (ExTextView)rootView.findViewById(R.id.text);
	}
	
	public Customization getCustomization(){
		return custom;
	}
	
	/**
	 * Keeps the item for getCustomization and resolves its relative image URL through Global
	 * before loading. custom must not be null.
	 */
	public void setCustomization(Customization custom){
		this.custom = custom;
		imageView.setImageUrl(Global.getInstance().getImageUrl(custom.getImageUrl()));
		textView.setText(custom.getName());
	}
}
