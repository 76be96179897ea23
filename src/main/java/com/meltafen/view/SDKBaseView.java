/*
 * Base for overlay screens added straight to the WindowManager instead of an activity layout.
 * Subclasses call show() after construction to inflate their layout and push it. Every shown view
 * goes into one static, insertion-ordered map keyed by layout name that all instances share, and
 * only the newest entry stays visible. close() removes the current view and reveals the entry that
 * is now last, or clears everything when it is the only one left. Window changes are posted to the
 * main thread.
 */
package com.meltafen.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.comm;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SDKBaseView {
    protected String _name;
    /**
     * When true the close button pops only this view; when false it closes the whole stack.
     */
    protected boolean _canBack = true;
    /**
     * When false the layout's close button is hidden and gets no listener.
     */
    protected boolean _canClose = true;
    /**
     * Allows closing by a tap that misses the layout's first child.
     */
    protected boolean _outsideTouchable = false;
    /**
     * Style resource name for window animations; a non-empty constructor argument replaces it.
     */
    protected String _view_anim = "view_anim";

    protected Context mContext;
    protected View _view;
    /**
     * Static, so every overlay shares one manager and one stack and sees views opened by other
     * subclasses.
     */
    protected static WindowManager mWindowManager;
    /**
     * Insertion order is the display stack, with the last entry on top; created lazily in show().
     */
    protected static LinkedHashMap<String, View> _viewList;

    /**
     * Defaults allow back and close, with no outside-touch closing.
     */
    protected SDKBaseView(Context context, String viewName) {
        this(context, viewName,true,true,false);
    }

    protected SDKBaseView(Context context, String viewName, boolean canBack, boolean canClose) {
        this(context, viewName, canBack, canClose, false, "");
    }

    protected SDKBaseView(Context context, String viewName, boolean canBack, boolean canClose, boolean outsideTouchable) {
        this(context, viewName, canBack, canClose, outsideTouchable,"");
    }

    /**
     * Only stores settings; nothing is inflated or attached until show().
     */
    protected SDKBaseView(Context context, String viewName, boolean canBack, boolean canClose, boolean outsideTouchable, String view_anim) {
        _name = viewName;
        mContext = context;
        _canBack = canBack;
        _canClose = canClose;
        _outsideTouchable = outsideTouchable;

        // An empty view_anim keeps the default "view_anim".
        if (!view_anim.equals("")) {
            _view_anim = view_anim;
        }
    }

    protected void show() {
        // Inflated without a parent; size and placement come from the window params set below.
        _view = LayoutInflater.from(mContext).inflate(Res.layout(mContext, _name), null);

        if (_viewList == null) {
            _viewList = new LinkedHashMap<String, View>();
        }

        // Earlier views are hidden but stay attached to the window manager, so close() can reveal
        // them again.
        for (View view : _viewList.values()) {
            view.setVisibility(View.GONE);
        }

        // x and y are local to the root view and r1 is the first child's rect in the root's
        // coordinates. The view closes only when the touch misses that child, lies in r2 and
        // outside-touch is enabled. Returning true consumes every touch that reaches the root.
        _view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                Rect r1 = new Rect();
                Rect r2 = new Rect();
                ViewGroup ll = (ViewGroup) v;
                v.getGlobalVisibleRect(r2);
                ll.getChildAt(0).getHitRect(r1);
                if (!r1.contains(x, y) && r2.contains(x, y) && _outsideTouchable) {
                    close();
                }
                return true;
            }
        });
        // If the name is already present, LinkedHashMap replaces the view but keeps its old
        // position, so the entry does not move to the top and the older view of that name is no
        // longer tracked.
        _viewList.put(_name, _view);

        BtnClose_Event();

        // Overwritten on every show() with the manager of the current context.
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        final WindowManager.LayoutParams mWMParams = new WindowManager.LayoutParams();
        // A full-screen translucent sub-window; FLAG_NOT_TOUCH_MODAL lets touches outside this
        // window's bounds pass to windows behind it.
        mWMParams.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;
        mWMParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mWMParams.format = PixelFormat.TRANSLUCENT;// 支持透明
        mWMParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mWMParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mWMParams.gravity = Gravity.CENTER;
        mWMParams.alpha = 1f;
        mWMParams.windowAnimations = Res.style(mContext, _view_anim);

        // The view is in the map at once but is attached only when the posted task runs on the
        // main thread.
        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                mWindowManager.addView(_view, mWMParams);
            }
        });
    }

    protected void close() {
        // With a single entry, closeAll empties the stack. The count alone decides this, whichever
        // view is calling.
        if (_viewList.size() == 1) {
            closeAll();
            return;
        }


        if (mWindowManager == null) {
            return;
        }

        if (_view == null) {
            return;
        }

        if (_name == null) {
            return;
        }


        // removeViewImmediate detaches synchronously, then the entry now last is made visible. For
        // example, with [login, reg], closing reg leaves [login] and shows login again.
        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                _viewList.remove(_name);
                mWindowManager.removeViewImmediate(_view);

                if (_viewList == null || _viewList.size() <= 0) {
                    return;
                }

                Map.Entry<String, View> node = getTail(_viewList);
                if (node == null) { return; }

                View view = node.getValue();
                if (view == null) { return; }

                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Removes every tracked view in insertion order and empties the map, on the main thread where
     * the views were added.
     */
    protected void closeAll() {
        if (mWindowManager == null) {
            return;
        }

        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                for (View view : _viewList.values()) {
                    mWindowManager.removeView(view);
                }
                _viewList.clear();
            }
        });

    }

    protected void BtnClose_Event() {
        int id = Res.Id(mContext, "btnClose");
        // An id of zero is treated as a layout with no close button, so nothing is wired.
        if (id == 0) return;

        if (!_canClose) {
            if (_view.findViewById(id) != null) {
                _view.findViewById(id).setVisibility(View.GONE);
            }
            return;
        }

        // With back allowed only this view is popped; otherwise the whole stack is removed.
        _view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_canBack) {
                    close();
                } else {
                    closeAll();
                }
            }
        });
    }

    /**
     * Walks the whole entry set (O(n)) to reach the most recently inserted entry; returns null for
     * an empty map.
     */
    private <K, V> Map.Entry<K, V> getTail(LinkedHashMap<K, V> linkedHashMap) {
        Map.Entry<K, V> tail = null;

        Iterator<Map.Entry<K, V>> iterator = linkedHashMap.entrySet().iterator();

        while (iterator.hasNext()) {
            tail = iterator.next();
        }
        return tail;
    }

    /**
     * 网页经 JS 接口调用时在桥接线程：把同一调用转到主线程，返回 true
     */
    protected boolean postIfNotMainThread(Runnable call) {
        // On the main looper the caller carries on itself and gets false. Otherwise the call is
        // reposted and the caller must return at once. OpenWebView invoked from page script
        // therefore runs twice: it returns early on the bridge thread, then does the work on the
        // main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) return false;
        comm.postMainThread(call::run);
        return true;
    }

    /**
     * 跳到 pageUrl 以外的网站时交给系统浏览器打开（不带原生接口），返回 true
     */
    protected boolean openOtherSite(String pageUrl, String url) {
        String host = Uri.parse(pageUrl).getHost();
        // Hosts are compared case-insensitively. A pageUrl without a host never matches, so every
        // link counts as another site.
        if (host != null && host.equalsIgnoreCase(Uri.parse(url).getHost())) return false;
        // A failure to open the browser is only logged, and true is still returned, so the link is
        // not loaded in place either.
        try {
            comm.OpenDefaultBrowser(mContext, url);
        } catch (Exception ex) {
            Log.e("SDKBaseView", "=== SDK Log ===:" + ex.getMessage());
        }
        return true;
    }

    protected void setOnClick(String id, View.OnClickListener onClickListener) {
        int resId = Res.Id(mContext, id);
        // An unresolved id name is skipped silently, and no listener is attached.
        if (resId == 0) return;
        _view.findViewById(resId).setOnClickListener(onClickListener);
    }

    protected ImageButton getImageButton(String id) {
        int resId = Res.Id(mContext, id);
        // Unknown id names fall back to a new detached widget, so chained calls such as getText()
        // read empty values instead of throwing.
        if (resId == 0) return new ImageButton(mContext);
        return _view.findViewById(resId);
    }

    protected EditText getEditText(String id) {
        int resId = Res.Id(mContext, id);
        if (resId == 0) return new EditText(mContext);
        return _view.findViewById(resId);
    }

    protected TextView getTextView(String id) {
        int resId = Res.Id(mContext, id);
        if (resId == 0) return new TextView(mContext);
        return _view.findViewById(resId);
    }

    protected LinearLayout getLinearLayout(String id) {
        int resId = Res.Id(mContext, id);
        if (resId == 0) return new LinearLayout(mContext);
        return _view.findViewById(resId);
    }
}
