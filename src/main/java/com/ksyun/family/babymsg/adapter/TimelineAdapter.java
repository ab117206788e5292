package com.ksyun.family.babymsg.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ksyun.family.FamilyApplication;
import com.ksyun.family.R;
import com.ksyun.family.babymsg.BabyMessage;
import com.ksyun.family.builder.ImageLoader;
import com.ksyun.family.builder.StateCallback;
import com.ksyun.family.transfer.AppInfo;

import java.util.List;

/**
 * The timeline's adapter: each row shows its date, if it has one, and up to three square
 * photos. A tap on a photo hands its message to the listener.
 */
public class TimelineAdapter extends BaseAdapter {

	private final Context context;
	private final List<TimelineRow> rows;
	private final MessageItemListener listener;
	private final ImageLoader imageLoader;
	private final int photoSize;

	/**
	 * While the list flings, photos are taken from the caches only and nothing is downloaded.
	 */
	private boolean scrolling = false;

	public TimelineAdapter(Context context, List<TimelineRow> rows, MessageItemListener listener) {
		this.context = context;
		this.rows = rows;
		this.listener = listener;
		imageLoader = FamilyApplication.getInstance().getImageLoader();
		photoSize = AppInfo.getInstance(context).screenWidth / 3;
	}

	/**
	 * Switching back from scrolling rebinds the rows, so their missing photos are downloaded.
	 */
	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
		if (!scrolling)
			notifyDataSetChanged();
	}

	private final StateCallback imageCallback = new StateCallback() {
		@Override
		public void onStateChanged(String key, String state, boolean isEncrypted) {
			notifyDataSetChanged();
		}
	};

	private final View.OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BabyMessage message = (BabyMessage) v.getTag();
			if (message != null && listener != null)
				listener.onItemSelected(message);
		}
	};

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		RowHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.adapter_timeline_row, parent, false);
			holder = new RowHolder();
			holder.dateView = (TextView) view.findViewById(R.id.date);
			holder.photos = new ImageView[] { (ImageView) view.findViewById(R.id.photo_1),
					(ImageView) view.findViewById(R.id.photo_2), (ImageView) view.findViewById(R.id.photo_3) };
			for (ImageView photo : holder.photos) {
				photo.getLayoutParams().height = photoSize;
				photo.setOnClickListener(photoClickListener);
			}
			view.setTag(holder);
		} else {
			holder = (RowHolder) view.getTag();
		}

		TimelineRow row = rows.get(position);
		if (TextUtils.isEmpty(row.getDate())) {
			holder.dateView.setVisibility(View.GONE);
		} else {
			holder.dateView.setVisibility(View.VISIBLE);
			holder.dateView.setText(row.getDate());
		}
		BabyMessage[] messages = row.getMessages();
		for (int i = 0; i < holder.photos.length; i++) {
			ImageView photo = holder.photos[i];
			BabyMessage message = messages[i];
			photo.setTag(message);
			if (message == null) {
				photo.setImageBitmap(null);
				photo.setVisibility(View.INVISIBLE);
				continue;
			}
			photo.setVisibility(View.VISIBLE);
			String url = message.getThumbnailUrlForScreen(context);
			Bitmap bitmap;
			if (scrolling) {
				bitmap = imageLoader.loadThumbnail(url, photoSize, photoSize, ImageView.ScaleType.CENTER_CROP);
			} else {
				bitmap = imageLoader.loadThumbnail(url, photoSize, photoSize, ImageView.ScaleType.CENTER_CROP,
						null, null, imageCallback);
			}
			photo.setImageBitmap(bitmap);
		}
		return view;
	}

	private static class RowHolder {
		TextView dateView;
		ImageView[] photos;
	}
}
