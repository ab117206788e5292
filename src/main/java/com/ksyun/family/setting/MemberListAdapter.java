/*
 * Binds Member objects to rows of the adapter_member layout, setting appellation and phone text.
 * Rows keep a MemberViewHolder in their tag for reuse, and each bound row gets a fresh
 * MemberItemClickListener that reads the package-private popupWindow and listener fields to show
 * the popup and report the tapped member.
 */
package com.ksyun.family.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ksyun.family.Member;
import com.ksyun.family.R;

import java.util.ArrayList;
import java.util.List;

public class MemberListAdapter extends BaseAdapter {

    PopupWindow popupWindow;
    MemberSelectionCallback listener;

    /**
     * Replaced by the constructor with the caller's own list object, not a copy; items are cast to
     * Member in getView.
     */
    private List members = new ArrayList();
    private LayoutInflater inflater;
    private Context context;

    public MemberListAdapter(Context context, List members, PopupWindow popupWindow, MemberSelectionCallback listener) {
        super();
        this.members = members;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.popupWindow = popupWindow;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return this.members.size();
    }

    @Override
    public Object getItem(int position) {
        return this.members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder viewHolder;
        View view = null;
        if (convertView == null) {
            // Inflated without a parent, so the root's layout params from the XML are not applied.
            view = inflater.inflate(R.layout.adapter_member, null);
            viewHolder = new MemberViewHolder(this);
            viewHolder.nameView = (TextView) view.findViewById(R.id.appellation);
            viewHolder.mobileView = (TextView) view.findViewById(R.id.mobile);
            viewHolder.arrowView = (ImageView) view.findViewById(R.id.arrow);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (MemberViewHolder) view.getTag();
        }
        // Out-of-range positions skip binding, leaving recycled text and listener from the earlier
        // row.
        if (position >= 0 && position < this.members.size()) {
            Member member = (Member) this.members.get(position);
            viewHolder.nameView.setText(member.getAppellation());
            viewHolder.mobileView.setText(member.getPhone());
            view.setOnClickListener(new MemberItemClickListener(this, member));
        }
        return view;
    }

}
