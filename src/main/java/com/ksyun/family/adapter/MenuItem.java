/*
 * Plain data for one grid entry: icon and title resource ids plus the id that the adapter reports.
 */
package com.ksyun.family.adapter;

public class MenuItem {
    int iconRes;
    int id;
    int titleRes;
}
