/*
 * Backs a list of saved user entries, each a string map with a "UserName" key, and turns row taps
 * into callbacks. getView binds each row's name text and delete button. It tags both with the row
 * position and routes their clicks to this adapter's onClick, which looks the entry up by that
 * tag. A delete tap removes the entry from the shared list and refreshes the view before reporting
 * it, so the listener already sees the shortened list. The context is taken from the first parent
 * passed to getView.
 */
package com.meltafen.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meltafen.Res;

import java.util.List;
import java.util.Map;

public class UserListAdapter extends BaseAdapter implements View.OnClickListener {
    private List<Map<String, String>> _data;
    private OnClickListener _onClick;
    private Context mContext;

    public UserListAdapter(List<Map<String, String>> data, OnClickListener onclick) {
        _data = data;
        _onClick = onclick;
    }

    @Override
    public void onClick(View v) {
        // mContext is set in getView before any listener is attached, so it is available here; the
        // view id decides which of the two actions runs.
        if (v.getId() == Res.Id(mContext, "btnDel")) {
            int position = (Integer) v.getTag(Res.Id(mContext, "btnDel"));
            // The entry is read before removal so the callback still receives it along with its
            // old position.
            Map<String, String> map = _data.get(position);
            _data.remove(position);
            this.notifyDataSetChanged();
            _onClick.onDelClick(position, map);
        } else if (v.getId() == Res.Id(mContext, "txtitemusername")) {
            int position = (Integer) v.getTag(Res.Id(mContext, "txtitemusername"));
            Map<String, String> map = _data.get(position);
            _onClick.onItemClick(position, map);
        }
    }

    static class ViewHolder {
        TextView mTv;
        ImageButton mBtn;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mContext == null) {
            mContext = parent.getContext();
        }
        ViewHolder viewHolder = null;
        // Only new rows inflate the layout and look up their views; recycled rows reuse the holder
        // kept in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(Res.layout(mContext, "sdk_userlistitem"), null);
            viewHolder = new ViewHolder();
            viewHolder.mTv = convertView.findViewById(Res.Id(mContext, "txtitemusername"));
            viewHolder.mBtn = convertView.findViewById(Res.Id(mContext, "btnDel"));
            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();
        // The position tags are rewritten on every bind because a recycled row can move to a
        // different position.
        viewHolder.mBtn.setTag(Res.Id(mContext, "btnDel"), position);
        viewHolder.mBtn.setOnClickListener(this);
        viewHolder.mTv.setTag(Res.Id(mContext, "txtitemusername"), position);
        viewHolder.mTv.setOnClickListener(this);
        viewHolder.mTv.setText(_data.get(position).get("UserName").toString());
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        if (_data == null) {
            return 0;
        }
        return _data.size();
    }

    @Override
    public Object getItem(int position) {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnClickListener {
        void onItemClick(int position, Map<String, String> data);

        void onDelClick(int position, Map<String, String> data);
    }
}
