/*
 * Turns a WebView into a small browser screen by adding its own child views: a horizontal progress
 * bar and a dark toolbar with back, forward, refresh, share and close buttons. WebView places
 * children the way AbsoluteLayout does, so onScrollChanged moves both to the scroll offset to keep
 * them fixed on screen while the page scrolls. The inner WebChromeClient drives the progress bar,
 * and the public setters restyle the toolbar, swap button images, show the share button and
 * replace the close action. Back and forward first call a page script function with -1 or 1, then
 * step through the history.
 */
package com.meltafen.utils.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meltafen.Res;

public class SDKWebView extends WebView
{
	private ProgressBar mProgressBar;
	private RelativeLayout mMainLayout, mMenuLayout;
	private Button btnBack, btnGo, btnRefresh, btnShare, btnClose;
	private Context mContext;

	/**
	 * When null, the close button finishes the hosting Activity instead.
	 */
	private GMWebBtnCloseListener _btnCloseListener;

	/**
	 * Constructor with an AttributeSet, as used for layout inflation; the child views are built
	 * before the chrome client is set.
	 */
	public SDKWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;

		setWebViewProgressBar();
		setMainMenuButton();

		this.setWebChromeClient(new WebChromeClient());

	}

	private void setWebViewProgressBar()
	{
		// The horizontal style is resolved by attribute name through Res; max 100 matches the 0 to
		// 100 range that onProgressChanged receives.
		mProgressBar = new ProgressBar(this.mContext, null, Res.attr(mContext, "progressBarStyleHorizontal"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20);
		mProgressBar.setLayoutParams(params);
		mProgressBar.setMax(100);
		// addView replaces the LinearLayout params with the parent's own LayoutParams type, which
		// the cast in onScrollChanged relies on.
		addView(mProgressBar);
	}

	public void setMainMenuButton()
	{
		// Full-size holder, so the toolbar's bottom alignment is measured against the visible
		// area.
		mMainLayout = new RelativeLayout(mContext);
		mMainLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		mMenuLayout = new RelativeLayout(mContext);
		mMenuLayout.setBackgroundColor(Color.BLACK);
		mMenuLayout.getBackground().setAlpha(200);//透明度是0~255,0为透明
		mMenuLayout.setGravity(Gravity.BOTTOM);
		// 130 px tall and pinned to the bottom; setMenuTop later replaces this with 80 px.
		RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 130);
		layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mMenuLayout.setLayoutParams(layout_params);

		//上一页 Button
		btnBack = new Button(mContext);
		btnBack.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext,"sdk_browser_back")));
		// Buttons are 70 px squares in raw pixels; the left-side ones sit 50, 250, 450 and 650 px
		// from the start, 20 px above the bottom.
		RelativeLayout.LayoutParams btn1Params = new RelativeLayout.LayoutParams(70, 70);
		btn1Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btn1Params.setMarginStart(50);
		btn1Params.setMargins(0, 0, 0, 20);
		btnBack.setLayoutParams(btn1Params);
		btnBack.setGravity(Gravity.CENTER);
		btnBack.setOnClickListener(btnBack_Event);
		mMenuLayout.addView(btnBack);

		//下一页 Button
		btnGo = new Button(mContext);
		btnGo.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext,"sdk_browser_go")));
		RelativeLayout.LayoutParams btn2Params = new RelativeLayout.LayoutParams(70, 70);
		btn2Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btn2Params.setMarginStart(250);
		btn2Params.setMargins(0, 0, 0, 20);
		btnGo.setLayoutParams(btn2Params);
		btnGo.setGravity(Gravity.CENTER);
		btnGo.setOnClickListener(btnGo_Event);
		mMenuLayout.addView(btnGo);

		//重新整理 Button
		btnRefresh = new Button(mContext);
		btnRefresh.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext,"sdk_browser_refresh")));
		RelativeLayout.LayoutParams btn3Params = new RelativeLayout.LayoutParams(70, 70);
		btn3Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btn3Params.setMarginStart(450);
		btn3Params.setMargins(0, 0, 0, 20);
		btnRefresh.setLayoutParams(btn3Params);
		btnRefresh.setGravity(Gravity.CENTER);
		btnRefresh.setOnClickListener(btnRefresh_Event);
		mMenuLayout.addView(btnRefresh);

		//分享 Button
		btnShare = new Button(mContext);
		btnShare.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext,"sdk_browser_share")));
		RelativeLayout.LayoutParams btn4Params = new RelativeLayout.LayoutParams(70, 70);
		btn4Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btn4Params.setMarginStart(650);
		btn4Params.setMargins(0,0,0,20);
		btnShare.setLayoutParams(btn4Params);
		btnShare.setGravity(Gravity.CENTER);
		btnShare.setOnClickListener(btnShare_Event);
		// Hidden until setButtonShare(true).
		btnShare.setVisibility(GONE);
		mMenuLayout.addView(btnShare);

		//關閉 Button
		btnClose = new Button(mContext);
		btnClose.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext,"sdk_browser_close")));

		RelativeLayout.LayoutParams btn5Params = new RelativeLayout.LayoutParams(70, 70);
		// Close sits alone on the right, 50 px from the end.
		btn5Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btn5Params.setMarginEnd(50);
		btn5Params.setMargins(0, 0, 0, 20);
		btnClose.setGravity(Gravity.CENTER);
		btnClose.setLayoutParams(btn5Params);

		btnClose.setOnClickListener(btnClose_Event);
		mMenuLayout.addView(btnClose);

		mMainLayout.addView(mMenuLayout);
		addView(mMainLayout);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// Children of a WebView are placed in page coordinates, so setting them to the scroll
		// offset l, t keeps them at the same spot on screen; after scrolling 400 px down both get
		// y 400.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) mProgressBar.getLayoutParams();
		lp.x = l;
		lp.y = t;
		mProgressBar.setLayoutParams(lp);

		AbsoluteLayout.LayoutParams Layout_params = new AbsoluteLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, l, t);
		mMainLayout.setLayoutParams(Layout_params);
	}

	public class WebChromeClient extends android.webkit.WebChromeClient
	{

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			Log.i("ProgressWebView", "=== SDK Log ===:  WebView Progres:" + newProgress + "%");
			// At 100 the bar hides, and any lower value shows it again, so the next page load
			// brings it back.
			if(newProgress == 100)
			{
				mProgressBar.setVisibility(GONE);
			}else
			{
				if(mProgressBar.getVisibility() == GONE)
				{
					mProgressBar.setVisibility(VISIBLE);
				}
				mProgressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}
	}

	public void setMenuTop(boolean isTop)
	{
		if(isTop)
		{
			// Both positions use 80 px, shorter than the 130 px set at construction.
			RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 80);
			layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mMenuLayout.setLayoutParams(layout_params);
		}
		else
		{
			RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 80);
			layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mMenuLayout.setLayoutParams(layout_params);
		}
	}

	public void setMenuBackgroundColor(String colorRGB)
	{
		// Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException on any
		// other string.
		mMenuLayout.setBackgroundColor(Color.parseColor(colorRGB));
	}
	public void setMenuBackgroundAlpha(int alpha)
	{
		// Takes 0 to 255 and applies it to whatever drawable is the current background, so it is
		// called after the color or image has been set.
		mMenuLayout.getBackground().setAlpha(alpha);
	}
	public void setMenuBackgroundImage(int resId)
	{
		mMenuLayout.setBackgroundResource(resId);
	}

	public void setButtonBackPress(boolean isEnable)
	{
		if(isEnable)
		{
			// Only the image changes between the normal and _false drawables; the click handler
			// stays active.
			btnBack.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext,"sdk_browser_back")));
		}
		else
			btnBack.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext,"sdk_browser_back_false")));

	}

	public void setButtonGoPress(boolean isEnable)
	{
		if(isEnable)
			btnGo.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext,"sdk_browser_go")));
		else
			btnGo.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext,"sdk_browser_go_false")));
	}

	//TODO Share Button Event
	protected View.OnClickListener btnShare_Event =
		new View.OnClickListener()
		{
			public void onClick(View view)
			{

			}
		};

	public void setButtonShare(boolean isEnable)
	{
		if(isEnable)
			btnShare.setVisibility(VISIBLE);
		else
			btnShare.setVisibility(GONE);
	}

	protected View.OnClickListener btnBack_Event =
		new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The page script is told about the step before the WebView moves, and the call is
				// made even when there is no history to go back to.
				loadUrl("javascript:apppay.pageTransfer(-1)");
				if(canGoBack())
				{
					goBack();
				}

			}
		};

	protected View.OnClickListener btnGo_Event =
		new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Same order as back: script call with 1 first, then forward only if history
				// allows.
				loadUrl("javascript:apppay.pageTransfer(1)");
				if(canGoForward())
				{
					goForward();
				}
			}
		};

	protected View.OnClickListener btnRefresh_Event =
		new View.OnClickListener()
		{
			public void onClick(View view)
			{
				reload();
			}
		};

	protected View.OnClickListener btnClose_Event =
		new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Without a listener the context must be an Activity; any other Context makes this
				// cast throw ClassCastException.
				if(_btnCloseListener == null)
				{
					((Activity) mContext).finish();
				}

			 	else
			 		_btnCloseListener.onClick();
			}
		};

	/**
	 * Lets a caller replace the default close action of finishing the Activity.
	 */
	public interface GMWebBtnCloseListener
	{
		public void onClick();
	}

	/**
	 * Passing null restores the default finish behavior.
	 */
	public void setCloseListener(final GMWebBtnCloseListener _listener)
	{
		_btnCloseListener = _listener;
	}


}
