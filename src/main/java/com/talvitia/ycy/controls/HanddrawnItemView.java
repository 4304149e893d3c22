/*
 * Displays a single hand-drawn item as an image, a name and a price line. The constructors inflate
 * the layout and look up the three child views. setHanddrawn then fills those views and keeps the
 * item for getHanddrawn.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talvitia.mmx.R;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.domain.Handdrawn;

public class HanddrawnItemView extends LinearLayout {
	private View rootView;
	private CacheableImageView imageView;
	private ExTextView textView;
	private ExTextView priceView;
	private Handdrawn handdrawn;
	
	public Handdrawn getHanddrawn() {
		return handdrawn;
	}

	public void setHanddrawn(Handdrawn hd) {
		this.handdrawn = hd;
		
		imageView.setImageUrl(Global.getInstance().getImageUrl(hd.getImageUrl()));
		
		textView.setText(hd.getName());
		
		// Buy mode 1 shows only the cash price, 2 only coins, 3 both, and any other mode leaves
		// the line empty. For example, mode 3 with price 5 and money 20 gives "金额:￥5 金币:20", while
		// mode 2 gives " 金币:20" with a leading space.
		String price = "";
		if(hd.getBuyMode() == 1 || hd.getBuyMode() == 3){
			price = "金额:￥" + hd.getPrice();
		}
		
		if(hd.getBuyMode() == 2 || hd.getBuyMode()== 3){ 
			price += " 金币:" + hd.getMoney();
		}
		
		priceView.setText(price);
	}

	public HanddrawnItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		initView(context);
	}

	public HanddrawnItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public HanddrawnItemView(Context context) {
		super(context);

		initView(context);
	}

	private void initView(Context context){
		rootView = LayoutInflater.from(context).inflate(R.layout.view_handdrawn_item, this);
		imageView = (CacheableImageView)rootView.findViewById(R.id.image);
		textView = (ExTextView)rootView.findViewById(R.id.text);
		priceView = (ExTextView)rootView.findViewById(R.id.price);
	}
}
