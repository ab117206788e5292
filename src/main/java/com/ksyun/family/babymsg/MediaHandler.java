/*
 * Main-thread handler for a row's video download messages. obj carries the MessageViewHolder and
 * arg2 the row position the download started for. Message 1002 shows progress arg1 on the holder's
 * bar. Message 1001 hides the bar and, if the holder is marked downloading and the bundle's
 * extra_path names an existing file, opens it as video through the adapter's context.
 */
package com.ksyun.family.babymsg;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import java.io.File;

class MediaHandler extends Handler {
    final BabyMessageAdapter adapter;

    MediaHandler(BabyMessageAdapter a) {
        adapter = a;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);

        MessageViewHolder holder = (MessageViewHolder) message.obj;

        switch (message.what) {
        case 1002:
            if (holder != null && holder.position == message.arg2 && holder.downloadBar != null){
            	holder.downloadBar.setVisibility(View.VISIBLE);
            	holder.downloadBar.setProgress(message.arg1);
            }
            else
                holder.downloadBar.setVisibility(View.INVISIBLE);

            break;

        case 1001:
            // A holder recycled to show another row is left untouched.
            if (holder == null || holder.position != message.arg2) {
                return;
            }

            if (holder.downloadBar != null) {
                holder.downloadBar.setVisibility(View.INVISIBLE);
                
                String path = message.getData().getString("extra_path");
                if (holder.downloading && !TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file != null && file.exists() && file.isFile()) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setDataAndType(Uri.fromFile(file), "video/*");
                        adapter.context.startActivity(viewIntent);
                    }
                }
            }
            break;
        }
    }
}
