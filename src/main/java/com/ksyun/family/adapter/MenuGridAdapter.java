/*
 * Grid adapter that shows MenuItem entries, each as an icon and a title from item_grid_menu. Row
 * views are reused through a MenuViewHolder kept in each view's tag. The list starts empty.
 */
package com.ksyun.family.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ksyun.family.R;

import java.util.ArrayList;
import java.util.List;

public class MenuGridAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Raw list; each element is cast to MenuItem on read, so any other type throws
     * ClassCastException.
     */
    private List items;

    public MenuGridAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList();
    }

    public MenuItem getMenuItem(int position) {
        return (MenuItem) this.items.get(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The MenuItem id field serves as the adapter's item id.
        return ((MenuItem) this.items.get(position)).id;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        MenuItem item = getMenuItem(position);
        MenuViewHolder holder;
        // A view is inflated only when no recycled one is offered. A recycled view already carries
        // its holder in the tag, which saves repeating findViewById.
        if (itemView == null) {
            holder = new MenuViewHolder(this);
            // With a null parent, the root layout parameters of the layout are not applied.
            itemView = this.inflater.inflate(R.layout.item_grid_menu, null);
            holder.icon = (ImageView) itemView.findViewById(R.id.menu_item_icon);
            holder.title = (TextView) itemView.findViewById(R.id.menu_item_name);
            itemView.setTag(holder);
        } else {
            holder = (MenuViewHolder) itemView.getTag();
        }
        // item is null only if a null was stored; a recycled view then keeps its previous icon and
        // title.
        if (item != null) {
            holder.icon.setImageResource(item.iconRes);
            holder.title.setText(item.titleRes);
        }
        return itemView;
    }
}
