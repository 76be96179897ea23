/*
 * Shows a dialog-style list of stored login users and reports the outcome through the
 * UserListCallback. Picking a name returns its name and password and closes the view. Deleting a
 * name removes it from storage; once none remain, the view reports empty credentials and closes.
 */
package com.meltafen.view;

import android.content.Context;
import android.widget.ListView;

import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.Users;
import com.meltafen.utils.module.dialog.GMDialog;

import java.util.List;
import java.util.Map;

public class UserListView extends SDKBaseView {
    private GMDialog _dialog;
    private PlatformAPI _platformAPI;
    private GMInterface.UserListCallback _cb;
    private UserListAdapter _adapter;

    public UserListView(Context context, GMInterface.UserListCallback cb) {
        super(context, "sdk_userlistview", true, true, true);
        super.show();
        _cb = cb;
        _dialog = new GMDialog(context);
        _platformAPI = new PlatformAPI(context);
        InitControl();
    }

    private void InitControl() {
        final Users users = new Users(mContext);
        List<Map<String, String>> list = users.getUserList(EnumDT.ENUserType.UserLogin.index, 10);
        ListView lv = _view.findViewById(Res.Id(mContext, "listviewdata"));
        _adapter = new UserListAdapter(list, new UserListAdapter.OnClickListener() {
            @Override
            public void onItemClick(int position, Map<String, String> data) {
                _cb.onSuccess(data.get("UserName").toString(), data.get("Password"));
                close();
            }

            @Override
            public void onDelClick(int position, Map<String, String> data) {
                users.deleteUserLogin(data.get("UserName"));
                // The adapter has already removed the row before this callback, so a count of zero
                // means the last entry was just deleted.
                if (_adapter.getCount() == 0) {
                    // Empty strings tell the caller that no saved user remains.
                    _cb.onSuccess("", "");
                    close();
                }
            }
        });
        lv.setAdapter(_adapter);
    }
}
