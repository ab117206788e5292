package com.ksyun.family.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a PagedView, one view per position.
 */
public abstract class PagedAdapter {

    public abstract int getCount();

    public abstract Object getItem(int position);

    public abstract long getItemId(int position);

    public abstract View getView(int position, View convertView, ViewGroup parent);
}
