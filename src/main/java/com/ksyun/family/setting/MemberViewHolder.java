/*
 * Caches one row's name, mobile and arrow views so MemberListAdapter skips findViewById when
 * recycling rows.
 */
package com.ksyun.family.setting;

import android.widget.ImageView;
import android.widget.TextView;

class MemberViewHolder {
    final MemberListAdapter adapter;
    TextView nameView;
    TextView mobileView;
    ImageView arrowView;

    MemberViewHolder(final MemberListAdapter adapter) {
        super();
        this.adapter = adapter;
    }
}
