/*
 * Keeps one draggable floating button in its own window: init creates the shared instance, show
 * inflates the layout and adds it through the WindowManager on the main thread, and the touch
 * listener moves the window with the finger. After a drag or a first show, edgeViscosity picks the
 * nearer screen side and moveEdge slides the window there in 30 ms steps. StaticMode then waits 3
 * seconds before fading the button to half opacity and sliding half of it off the edge. A touch
 * cancels the wait and undoes the fade, and a tap without dragging hides the button and opens
 * FloatMenuView.
 */
package com.meltafen.utils.module;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.comm;
import com.meltafen.view.FloatMenuView;

import java.util.Timer;
import java.util.TimerTask;

public class FloatMenuButton {
    //按鈕檔案名稱
    private String _name = "sdk_button_floatmenu";
    //動畫名稱
    private String _view_anim = "view_anim";

    /**
     * Window position: x and y are pixel offsets from the top-left corner because gravity is
     * TOP|LEFT, and both dragging and edge moves write them directly.
     */
    private WindowManager.LayoutParams mWMParams;//窗體的布局參數
    private static WindowManager mWindowManager;//窗體管理器
    private View _view;//自定義的view
    private ImageButton _btnMain;//自定義的元件

    /**
     * Set by ACTION_MOVE and read on ACTION_UP to tell a drag from a tap.
     */
    private boolean ismove = false;//是否是移動的

    private Timer mEdgeMoveTimer;//貼邊移動的计时器

    private TimerTask _TimerTask_StaticMode;
    private Timer mStaticModeTimer;//半透明的计时器，一个按钮共用一个
    private AlphaAnimation alphaAnimation; //半透明動畫
    private ObjectAnimator animator;

    protected Context mContext;

    /**
     * Single shared instance returned by init; onClick also takes its context from here.
     */
    private static FloatMenuButton _this;

    /**
     * An empty view_anim keeps the default style name; a null one throws on equals.
     */
    protected FloatMenuButton(Context mContext, String view_anim) {
        this.mContext = mContext;
        if (!view_anim.equals(""))//動畫名稱
            _view_anim = view_anim;
    }

    /**
     * Only the first call creates the instance, so a context passed on a later call is ignored.
     */
    public static FloatMenuButton init(Context mContext) {
        if (_this == null)
            _this = new FloatMenuButton(mContext, "");

        return _this;
    }

    public void show() {
        // Default position is the left edge, 100 px from the top.
        show(0, 100);
    }

    public void show(int x, int y) {

        // Once inflated, the view is only made visible again and the fade is rescheduled; the x
        // and y passed in are not applied.
        if (_view != null) {
            _view.setVisibility(View.VISIBLE);
            StaticMode();
            return;
        }

        _view = LayoutInflater.from(mContext).inflate(Res.layout(mContext, _name), null);
        // Static, so one WindowManager is fetched once and shared.
        if (mWindowManager == null)
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        mWMParams = new WindowManager.LayoutParams();
        // A sub-window that is not focusable, so key input stays with the window underneath.
        mWMParams.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;
        mWMParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        mWMParams.format = PixelFormat.TRANSLUCENT;

        // 浮動窗口高寬
        mWMParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWMParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWMParams.gravity = Gravity.TOP | Gravity.LEFT;

        // 浮動窗口透明
        mWMParams.alpha = 1.0f;
        mWMParams.x = x;
        mWMParams.y = y;
        mWMParams.windowAnimations = Res.style(mContext, _view_anim);//設定動畫

        // Needs _view, so it runs after inflation; edgeViscosity and StaticMode run only after
        // addView because they read the window's position and size.
        this.btnMain_Event();
        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                mWindowManager.addView(_view, mWMParams);
                edgeViscosity();
                StaticMode();
            }
        });
    }

    protected void close() {
        // Nothing was shown yet, so there is no window to remove.
        if (mWindowManager == null) {
            return;
        }
        if (_view == null) {
            return;
        }

        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                // Removes the window synchronously on the main thread instead of queuing the
                // removal.
                mWindowManager.removeViewImmediate(_view);
            }
        });
    }

    /**
     * Static, so the fade state is shared by every instance; StaticMode's task sets it and the
     * first touch after the fade clears it.
     */
    private static boolean isTranslucent = false;//是否半透明狀態

    //主按鈕觸發事件
    protected void btnMain_Event() {
        _btnMain = _view.findViewById(Res.Id(mContext, "btnMain"));
        _btnMain.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //執行半透明計時器取消
                if (_TimerTask_StaticMode != null)
                    _TimerTask_StaticMode.cancel();

                //如果目前是半透明就恢復不透明
                if (isTranslucent) {
                    //取消正在撥放的動畫
                    if (alphaAnimation != null)
                        alphaAnimation.cancel();

                    //恢復不透明
                    alphaAnimation = new AlphaAnimation(0.5f, 1);
                    alphaAnimation.setDuration(500);
                    alphaAnimation.setFillAfter(true);
                    _btnMain.startAnimation(alphaAnimation);

                    if (animator != null)
                        animator.cancel();

                    // The slide back starts from the side of the last edge move; for a 120 px wide
                    // view on the left it runs translationX from -60 to 0 in 10 ms.
                    if (_ENMove == ENMove.Left)
                        animator = ObjectAnimator.ofFloat(_view, "translationX", -(_view.getWidth() / 2), 0);
                    else
                        animator = ObjectAnimator.ofFloat(_view, "translationX", _view.getWidth() / 2, 0);

                    animator.setDuration(10);
                    animator.start();

                    // Cleared so the next StaticMode call schedules a fade again instead of
                    // returning early.
                    isTranslucent = false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each gesture counts as a tap until a move event arrives.
                        ismove = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (isOpen)//如果圖示菜單展開中
                            return false;
                        // Raw screen coordinates are used because the window itself moves under
                        // the finger; subtracting half the button size centers it, so raw x 300
                        // with a 100 px button gives x 250.
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();

                        int width = _btnMain.getMeasuredWidth();
                        int height = _btnMain.getMeasuredHeight();

                        mWMParams.x = x - width / 2;
                        mWMParams.y = y - height / 2;

                        mWindowManager.updateViewLayout(_view, mWMParams);

                        ismove = true;
                        return false;

                    case MotionEvent.ACTION_UP:
                        if (ismove)
                            edgeViscosity();

                        // Returning true after a drag consumes the up event so the click does not
                        // fire; a plain tap returns false and onClick runs.
                        return ismove;

                }
                return false;
            }
        });

        _btnMain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button hides itself while the menu view is shown; show() makes it visible
                // again.
                _view.setVisibility(View.GONE);

                new FloatMenuView(_this.mContext);
            }
        });


    }

    //------------- 動畫部分 ---------------------------------
    //固定方位移動
    private enum ENMove {
        Left, Right
    }

    /**
     * While true, ACTION_MOVE returns early and the button cannot be dragged.
     */
    private boolean isOpen = false;//是否展开选项
    /**
     * Pixels moved per 30 ms tick, fixed at the start of each edge move.
     */
    private int EdgeMoveSpeed = 0;//控制从xx速度移动
    /**
     * Side of the last edge move; both the fade and the slide back use this side.
     */
    private ENMove _ENMove = ENMove.Left;//移動設定

    /**
     * If x is already at 0 or beyond the right edge, only the fade is scheduled. Otherwise, after
     * 500 ms, the button goes left when x is at most half the screen width. Example: on a 1080 px
     * wide screen, x 540 goes left and x 541 goes right.
     */
    private void edgeViscosity() {
        DisplayMetrics metric = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metric);
        final int maxWidth = metric.widthPixels;

        if (mWMParams.x <= 0 || mWMParams.x - _btnMain.getWidth() >= maxWidth) {//已经位于边缘
            StaticMode();
            return;
        }

        //貼邊
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWMParams.x <= maxWidth / 2) {
                    moveEdge(ENMove.Left, 0);
                } else {
                    moveEdge(ENMove.Right, maxWidth);
                }
            }
        }, 500);
    }

    //移动到动画
    private void moveEdge(final ENMove enMove, final int endX) {
        //锁定移动方位
        _ENMove = enMove;

        //移动到左边还是右边,每次移动间隔30
        if (enMove == ENMove.Left)
            EdgeMoveSpeed = mWMParams.x * 12 / 30;
        else
            EdgeMoveSpeed = (endX - mWMParams.x) * 12 / 30;

        // Any edge move still running is stopped so only one timer steps the params.
        if (mEdgeMoveTimer != null) {
            mEdgeMoveTimer.cancel();
            mEdgeMoveTimer = null;
        }
        // Each step covers 12/30 of the starting distance: moving left from x 300 gives steps of
        // 120, so x becomes 180, 60, then -60, which the snap turns into 0.
        mEdgeMoveTimer = new Timer();

        TimerTask ttask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so every step is posted to the main
                // thread before it touches the params or the view.
                comm.postMainThread(new GMInterface.MainThreadCallback() {
                    public void run() {
                        switch (enMove) {
                            case Left:
                                mWMParams.x -= EdgeMoveSpeed;
                                mWMParams.x = mWMParams.x < 10 ? 0 : mWMParams.x;//靠近0的话就直接为0

                                mWindowManager.updateViewLayout(_view, mWMParams);

                                //小于0了就终止timer
                                if (mWMParams.x <= 0) {
                                    if (mEdgeMoveTimer != null)
                                        mEdgeMoveTimer.cancel();
                                    mEdgeMoveTimer = null;

                                    //執行半透明
                                    StaticMode();
                                }
                                break;
                            default:
                                mWMParams.x += EdgeMoveSpeed;
                                mWMParams.x = mWMParams.x > endX - 10 ? endX : mWMParams.x;//靠近最大X的话就直接为最大X

                                mWindowManager.updateViewLayout(_view, mWMParams);

                                //到达最大X就终止timer
                                if (Math.abs(mWMParams.x - endX) < 2) {
                                    if (mEdgeMoveTimer != null)
                                        mEdgeMoveTimer.cancel();
                                    mEdgeMoveTimer = null;

                                    //執行半透明
                                    StaticMode();
                                }
                                break;
                        }
                    }
                });

            }
        };

        // First step runs at once, then one every 30 ms until a stop check cancels the timer.
        mEdgeMoveTimer.schedule(ttask, 0, 30);
    }

    //執行半透明
    private void StaticMode() {
        // Already faded, so nothing is scheduled until a touch clears the flag.
        if (isTranslucent)
            return;

        // The task still waiting is dropped, so the touch can always cancel the one that counts.
        if (_TimerTask_StaticMode != null)
            _TimerTask_StaticMode.cancel();
        _TimerTask_StaticMode = new TimerTask() {
            @Override
            public void run() {

                comm.postMainThread(new GMInterface.MainThreadCallback() {
                    public void run() {
                        // Checked again when the task finally runs on the main thread.
                        if (isTranslucent)
                            return;

                        alphaAnimation = new AlphaAnimation(1, 0.5f);
                        alphaAnimation.setDuration(2000);
                        alphaAnimation.setFillAfter(true);
                        _btnMain.startAnimation(alphaAnimation);

                        // Slides half the view past the docked edge, e.g. a 120 px view on the
                        // right moves +60 px over 1 s while the button fades to 0.5 over 2 s.
                        if (_ENMove == ENMove.Left)
                            animator = ObjectAnimator.ofFloat(_view, "translationX", 0, -(_view.getWidth() / 2));
                        else
                            animator = ObjectAnimator.ofFloat(_view, "translationX", 0, _view.getWidth() / 2);

                        animator.setDuration(1000);
                        animator.start();

                        isTranslucent = true;
                    }
                });
            }
        };

        // One-shot 3000 ms delay on the button's one Timer. A touch cancels only the task, through
        // _TimerTask_StaticMode.
        if (mStaticModeTimer == null)
            mStaticModeTimer = new Timer();
        mStaticModeTimer.schedule(_TimerTask_StaticMode, 3000);
    }

}
