/*
 * Caches one grid cell's icon and title views; MenuGridAdapter.getView fills it and stores it as
 * the cell's tag.
 */
package com.ksyun.family.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class MenuViewHolder {
    final MenuGridAdapter adapter;
    ImageView icon;
    TextView title;

    MenuViewHolder(MenuGridAdapter menuGridAdapter) {
        adapter = menuGridAdapter;
    }
}
