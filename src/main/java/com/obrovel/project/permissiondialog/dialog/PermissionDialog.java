/*
 * Builds a dialog that can't be cancelled and works in one of two modes. In permission mode it
 * shows a list whose icon, title and text for each row come from parallel resource arrays indexed
 * by the EPermission constants. In alert mode it shows only a title and a message. Callers may
 * configure it before it is shown: until onCreate inflates the layout, setters cache their strings
 * in the m*Str fields and permission rows wait in mInitPermissions, and initViews replays both
 * once the views exist. The confirm and cancel buttons report to an optional OnCallbackListener
 * and then dismiss. The list's scroll view is sized from screen metrics, which requires an
 * Activity context.
 */
package com.obrovel.project.permissiondialog.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionDialog extends AlertDialog {

    // 存储权限
    public static final int EPermissionStorage  = 0;
    // 相机
    public static final int EPermissionCamera   = 1;
    // 位置请求
    public static final int EPermissionLocation = 2;
    // 读电话状态
    public static final int EPermissionPhone    = 3;
    // 录音
    public static final int EPermissionRecord   = 4;
    // 日历
    public static final int EPermissionCalendar = 5;
    // 联系人
    public static final int EPermissionAddress  = 6;
    // 短信
    public static final int EPermissionSMS      = 7;
    // 传感器
    public static final int EPermissionSensor = 8;

    /**
     * Also cast to Activity in updateListView to read screen metrics, so a context that is not an
     * Activity throws ClassCastException there.
     */
    private Context mContext;

    private TextView mConfirmBtn;
    private TextView mCancelBtn;

    private LinearLayout mListLayout;

    private TextView mTitle;
    private TextView mDesc;

    private PermissionDialog.OnCallbackListener mCallbackListener;

    private ScrollView mListScroll;

    /**
     * Built in initViews and applied to every list icon; rows reach the layout only after it has
     * been built.
     */
    private ColorMatrixColorFilter mFilter;

    /**
     * Chooses list mode or alert mode; initPermissions and AddPermission do nothing while it is
     * false, so the factories set it before calling them.
     */
    private boolean mbPermission = false;
    private boolean mShowCancel  = true;
    /**
     * Values cached by the setters while the views do not exist yet; null means nothing to replay,
     * so the layout's own text stays.
     */
    private String  mTitleStr    = null;
    private String  mDescStr     = null;
    private String  mCancelStr   = null;
    private String  mOkStr       = null;

    /**
     * mIcon holds an index into the permission_icon array, not a drawable id; AddPermission
     * resolves it through a TypedArray.
     */
    class PermissionDesc {
        public int    mIcon       = 0;
        public String mTitle      = "";
        public String mDesc       = "";
    }

    /**
     * Rows waiting for the list layout to exist; updatePermissions turns them into views and then
     * empties the list.
     */
    private List<PermissionDesc> mInitPermissions = new ArrayList<>();

    public static PermissionDialog CreatePermission(final Context cont, final int[] ids, boolean showCancel) {
        PermissionDialog dlg = new PermissionDialog(cont);

        // Must come before initPermissions, which returns without queuing anything while the flag
        // is false.
        dlg.mbPermission = true;

        dlg.initPermissions(ids);
        dlg.mShowCancel = showCancel;

        return dlg;
    }

    // 有标题和没有标题
    public static PermissionDialog CreateAlert(final Context cont, String desc, String title, boolean showCancel) {
        PermissionDialog dlg = new PermissionDialog(cont);

        dlg.mbPermission = false;

        dlg.mShowCancel = showCancel;

        // Before onCreate both views are null, so these calls only cache the strings; a null title
        // or description skips the replay in initViews and leaves the layout's text in place.
        dlg.SetDialogTitle(title)
            .SetDialogDesc(desc);

        return dlg;
    }

    public interface OnCallbackListener {
        void onCertainButtonClick();// 确定按钮被点击了的回调

        void onCancelButtonClick();// 取消按钮被点击了的回调
    }

    /**
     * Neither back nor an outside touch closes the dialog, so it ends only through a button or a
     * direct dismiss call.
     */
    public PermissionDialog(Context context) {
        super(context, R.style.style_permission_dialog);

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views exist only from here on; initViews must run first because initEvents dereferences
        // the buttons it finds, so the layout must contain both button ids.
        setContentView(R.layout.permission_dialog_layout);
        initViews();
        initEvents();
    }

    private void initViews() {

        mListScroll = findViewById(R.id.permission_dialog_list_scroll);
        mListLayout = findViewById(R.id.layout_list);
        mConfirmBtn = findViewById(R.id.dialog_confirm_btn);
        mCancelBtn = findViewById(R.id.dialog_cancel_btn);
        mTitle = findViewById(R.id.permission_dialog_title);
        mDesc = findViewById(R.id.permission_dialog_message);

        // 生成过滤色
        int     color     = ContextCompat.getColor(mContext, R.color.permission_dialog_img_color);

        // Identity colour matrix whose last column adds the colour's red, green and blue to the
        // matching channels and 1 to alpha, clamped to 255; with colour (255, 128, 0) a black
        // pixel (0, 0, 0) becomes (255, 128, 0) and a white one stays white.
        mFilter =
            new ColorMatrixColorFilter(
                new float[] { 1, 0, 0, 0, Color.red(color), 0, 1, 0, 0, Color.green(color), 0, 0, 1, 0, Color.blue(color),  0, 0, 0, 1, 1 });

        // Alert mode hides the permission list entirely; the cancel button is hidden here rather
        // than in the factory because the view exists only now.
        if (mListScroll != null && !mbPermission) mListScroll.setVisibility(View.GONE);
        if (mCancelBtn != null && !mShowCancel) mCancelBtn.setVisibility(View.GONE);

        // Replays values set before show; each setter now sees a non-null view and applies the
        // text directly.
        if (mTitleStr != null) SetDialogTitle(mTitleStr);
        if (mDescStr != null) SetDialogDesc(mDescStr);
        if (mCancelStr != null) SetCancelText(mCancelStr);
        if (mOkStr != null) SetOkText(mOkStr);

        // Runs last so mFilter and mListLayout are ready when queued rows are inflated.
        updatePermissions();
    }

    private void updatePermissions() {
        // Does nothing before the layout exists or when the queue is empty, so before onCreate
        // initPermissions only fills the queue.
        if (mbPermission &&
            mInitPermissions != null &&
            mListLayout != null &&
            mInitPermissions.size() != 0) {

            // Clears rows already shown, so a later initPermissions replaces the list instead of
            // appending to it.
            mListLayout.removeAllViews();

            for (int i = 0; i < mInitPermissions.size(); ++i) {
                PermissionDesc desc = mInitPermissions.get(i);
                // refresh is false so the scroll view is resized once, after the loop, rather than
                // once per row.
                AddPermission(desc.mIcon, desc.mTitle, desc.mDesc, false);
            }

            mInitPermissions.clear();

            updateListView();
        }
    }

    /**
     * Both handlers call the listener first and then dismiss, so the callback runs while the
     * dialog is still showing; with no listener set they just dismiss.
     */
    private void initEvents() {
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbackListener != null) {
                    mCallbackListener.onCertainButtonClick();
                }
                dismiss();
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbackListener != null) {
                    mCallbackListener.onCancelButtonClick();
                }
                dismiss();
            }
        });
    }

    public PermissionDialog initPermissions(final int[] ids) {

        if (!mbPermission) {
            return this;
        }

        // Only the length of icons is used here; the icon itself is resolved later by index.
        int[]    icons  = mContext.getResources().getIntArray(R.array.permission_icon);
        String[] titles = mContext.getResources().getStringArray(R.array.permission_title);
        String[] infos  = mContext.getResources().getStringArray(R.array.permission_info);

        mInitPermissions.clear();

        for (int i = 0; i < ids.length; ++i) {
            int index = ids[i];

            // Ids outside any of the three arrays are skipped without notice and duplicates are
            // kept; with nine entries per array, ids {0, 2, 99} queue two rows.
            if (index >= 0 && index < titles.length && index < infos.length && index < icons.length) {
                PermissionDesc desc = new PermissionDesc();
                desc.mIcon = index; desc.mDesc  = infos[index]; desc.mTitle = titles[index];

                mInitPermissions.add(desc);
            }
        }

        updatePermissions();

        return this;
    }

    /**
     * Before the layout exists the row is queued and refresh is ignored; afterwards the row is
     * inflated and appended at once, and refresh decides whether the scroll height is recomputed.
     */
    public PermissionDialog AddPermission(int icon, final String title, final String info, boolean refresh) {
        if (!mbPermission) {
            return this;
        }

        if (mListLayout == null) {
            PermissionDesc desc = new PermissionDesc();
            desc.mIcon = icon; desc.mDesc = info; desc.mTitle = title;
            mInitPermissions.add(desc);
        } else {
            View view = View.inflate(mContext, R.layout.permission_list_item, null);
            // icon indexes permission_icon; getResourceId returns 0 when that slot holds no
            // resource, and the TypedArray is recycled right after the lookup.
            TypedArray ar = mContext.getResources().obtainTypedArray(R.array.permission_icon);
            ((ImageView)view.findViewById(R.id.item_img)).setImageResource(ar.getResourceId(icon, 0));
            ar.recycle();
            ((ImageView)view.findViewById(R.id.item_img)).setColorFilter(mFilter);
            ((TextView)view.findViewById(R.id.item_title)).setText(title);
            ((TextView)view.findViewById(R.id.item_info)).setText(info);

            mListLayout.addView(view);

            if (refresh) updateListView();
        }

        return this;
    }

    public PermissionDialog SetDialogTitle(final String str) {
        if (mTitle == null) {
            mTitleStr = str;
            return this;
        }

        mTitle.setText(str);

        // An empty string hides the title and a non-empty one shows it again; once the view
        // exists, a null argument throws from length().
        if (str.length() == 0) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setVisibility(View.VISIBLE);
        }

        return this;
    }

    public PermissionDialog SetDialogDesc(final String str) {
        // Same caching rule and same empty-string-hides rule as SetDialogTitle.
        if (mDesc == null) {
            mDescStr = str;
            return this;
        }

        mDesc.setText(str);

        if (str.length() == 0) {
            mDesc.setVisibility(View.GONE);
        } else {
            mDesc.setVisibility(View.VISIBLE);
        }

        return this;
    }

    public PermissionDialog SetCancelText(final String str) {
        // Ignored entirely when the cancel button is disabled, so setting text cannot make a
        // hidden cancel button visible again.
        if (!mShowCancel) {
            return this;
        }

        if (mCancelBtn == null) {
            mCancelStr = str;
            return this;
        }

        mCancelBtn.setText(str);

        if (str.length() == 0) {
            mCancelBtn.setVisibility(View.GONE);
        } else {
            mCancelBtn.setVisibility(View.VISIBLE);
        }

        return this;
    }

    public PermissionDialog SetOkText(final String str) {
        // An empty label hides the confirm button just as the other setters hide their views.
        if (mConfirmBtn == null) {
            mOkStr = str;
            return this;
        }

        mConfirmBtn.setText(str);

        if (str.length() == 0) {
            mConfirmBtn.setVisibility(View.GONE);
        } else {
            mConfirmBtn.setVisibility(View.VISIBLE);
        }

        return this;
    }

    private void updateListView() {
        if (mbPermission && mListScroll != null) {
            // Screen metrics come from the Activity's default display, so mContext must be an
            // Activity here.
            final DisplayMetrics display  = new DisplayMetrics();
            ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(display);
            final int screenHeight = display.heightPixels;

            // Width is the screen width minus the horizontal margin on both sides, e.g. 1080 - 2 ×
            // 24 = 1032 px; height first wraps the content so the rows can be measured.
            mListScroll.setLayoutParams(new LinearLayout.LayoutParams(
                display.widthPixels -
                mContext.getResources().getDimensionPixelOffset(R.dimen.permission_dialog_horizontal_margin) * 2,
                LinearLayout.LayoutParams.WRAP_CONTENT));

            // Posted so it runs after the next layout pass, when getMeasuredHeight reflects the
            // wrapped rows; on a 1920 px tall screen a list measuring 1200 px is capped at 960 px
            // and scrolls, while one of 700 px keeps wrapping.
            mListScroll.post(new Runnable() {
                @Override
                public void run() {
                    if (mListScroll.getMeasuredHeight() > screenHeight / 2) {
                        mListScroll.setLayoutParams(new LinearLayout.LayoutParams(
                            display.widthPixels -
                            mContext.getResources().getDimensionPixelOffset(R.dimen.permission_dialog_horizontal_margin) * 2,
                            screenHeight / 2));
                    } else {
                        mListScroll.setLayoutParams(new LinearLayout.LayoutParams(
                            display.widthPixels -
                            mContext.getResources().getDimensionPixelOffset(R.dimen.permission_dialog_horizontal_margin) * 2,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
            });
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Returns this so it can be chained after the factories; the listener is read only when a
     * button is clicked.
     */
    public PermissionDialog setCallbackListener(PermissionDialog.OnCallbackListener callbackListener) {
        this.mCallbackListener = callbackListener;

        return this;
    }
}
