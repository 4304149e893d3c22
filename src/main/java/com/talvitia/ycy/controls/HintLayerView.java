/*
 * Overlay that shows a loading state, a no-network state with a refresh control, or a no-data
 * image. setNoNetwork shows the no-network panel and hides loading. A refresh tap does the reverse
 * and then asks the listener to reload. setNoData only swaps the hint image and leaves both
 * panels' visibility as it was.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvitia.mmx.R;

public class HintLayerView extends LinearLayout {
	private View rootView;
	private ImageView hintImage;
	private LinearLayout loadingLayout;
	private LinearLayout noNetworkLayout;

	public HintLayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context);
	}

	public HintLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public HintLayerView(Context context) {
		super(context);

		initView(context);
	}

	/**
	 * Optional; when it is null, refresh taps are ignored.
	 */
	private OnActionListener listener;

	public void setOnActionListener(OnActionListener listener) {
		this.listener = listener;
	}

	private void initView(Context context) {
		rootView = LayoutInflater.from(context).inflate(
				R.layout.view_hint_layer, this);
		hintImage = (ImageView) rootView.findViewById(R.id.hintImage);
		loadingLayout = (LinearLayout) rootView
				.findViewById(R.id.loadingLayout);
		noNetworkLayout = (LinearLayout) rootView
				.findViewById(R.id.noNetworkLayout);

		View refreshView = rootView.findViewById(R.id.refreshView);
		refreshView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the layer stays in the no-network state, since the visibility
				// switch happens only inside this check.
				if (listener != null) {
					// The loading panel is shown before onRefresh, so the listener can call
					// setNoNetwork again if the reload fails.
					loadingLayout.setVisibility(VISIBLE);
					noNetworkLayout.setVisibility(GONE);
					listener.onRefresh();
				}
			}
		});
	}

	public void setNoData() {
		hintImage.setImageResource(R.drawable.hint_nodata);
	}

	public void setNoNetwork() {
		noNetworkLayout.setVisibility(VISIBLE);
		loadingLayout.setVisibility(GONE);
	}

	public interface OnActionListener {
		public void onRefresh();
	}
}
