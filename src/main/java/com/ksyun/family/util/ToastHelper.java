package com.ksyun.family.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ksyun.family.R;

public class ToastHelper {
    private Toast toast;
    private Context context;

    public ToastHelper(Context context) {
        this.context = context;
    }

    /**
     * 描述：新建一个Toast,如果toast已经存在，则修改其内容
     * 
     * @param msg 文本
     * @param duration 持续时间
     */
    private Toast makeToast(Context context, String msg, int duration) {
        if (toast == null) {
            toast = new Toast(context);
            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.toast_content_view, null);
            toast.setView(view);
        }
        TextView text = (TextView)toast.getView().findViewById(R.id.message);
        text.setText(msg);
        toast.setDuration(duration);
        return toast;
    }

    public void showText(String text) {
        makeToast(context, text, Toast.LENGTH_SHORT).show();
    }
}
