/*
 * Binds a list of BabyMessage objects to list rows, each with one inflated layout whose child
 * views are cached in a MessageViewHolder stored as the view's tag. For each row, getView builds
 * an HTML note from the message text and its comments, shows the poster's display name and
 * relative time, wires the more and comment buttons to the listeners given at construction, and
 * starts the thumbnail load. Thumbnails either come back at once or are delivered later through
 * imageCallback. The handler updates a holder with download progress only while that holder still
 * shows the row the download began for.
 */
package com.ksyun.family.babymsg;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ksyun.family.AccountStore;
import com.ksyun.family.FamilyApplication;
import com.ksyun.family.R;
import com.ksyun.family.builder.ImageLoader;
import com.ksyun.family.builder.StateCallback;
import com.ksyun.family.util.TimeUtils;
import com.ksyun.family.transfer.AppInfo;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 消息列表数据适配器
 */
public class BabyMessageAdapter extends BaseAdapter {

	Context context;

	/**
	 * Raw list whose elements getView casts to BabyMessage.
	 */
	@SuppressWarnings("rawtypes")
	private ArrayList messages;

	OnMessageMoreClickListener moreListener;

	OnMessageClickListener commentListener;

	/**
	 * Holders that have been bound at least once. Because this is a set, a recycled holder is
	 * stored only once, however often it is rebound.
	 */
	@SuppressWarnings("rawtypes")
	HashSet activeHolders;

	private ImageLoader imageLoader;

	private AccountStore userInfo;

	/**
	 * When true, thumbnails load without imageCallback, so a bitmap not returned at once leaves
	 * the image blank and no loading bar is shown.
	 */
	private boolean thumbnailOnly = false;

	/**
	 * Receives per-row download progress and completion messages, and reaches the adapter's
	 * context through this instance.
	 */
	Handler handler = new MediaHandler(this);

	/**
	 * 适配器
	 * @param context
	 * @param messages
	 * @param moreListener
	 * @param commentListener
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public BabyMessageAdapter(Context context, ArrayList messages, OnMessageMoreClickListener moreListener,
			OnMessageClickListener commentListener) {
		this.context = context;
		imageLoader = FamilyApplication.getInstance().getImageLoader();
		this.messages = messages;
		activeHolders = new HashSet();
		this.moreListener = moreListener;
		this.commentListener = commentListener;

		// Supplies the screen width used as both target dimensions for every thumbnail load.
		imageConfig = AppInfo.getInstance(context);
		userInfo = new AccountStore(context);
	}

	@SuppressWarnings("unchecked")
	private Spanned buildNoteText(BabyMessage message, String linkColor) {
		Spanned spanned = null;
		ArrayList<Comment> comments = message.getComments();
		if (!TextUtils.isEmpty(message.getText()) || (comments != null && comments.size() > 0)) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("<html><body>");
			if (!TextUtils.isEmpty(message.getText())) {
				buffer.append("<font color=\"" + linkColor + "\">"
						+ htmlText(getDisplayName(message.getMemberId(), message.getMemberName())) + "</font>" + " : "
						+ htmlText(message.getText()));

			}

			if (comments != null && comments.size() > 0) {
				if (!TextUtils.isEmpty(message.getText()))
					buffer.append("<br>");
				for (int j = 0; j < comments.size(); j++) {
					Comment comment = comments.get(j);
					String fromName = htmlText(getDisplayName(comment.getMemberId(), comment.getMemberAppellation()));
					String toName = htmlText(getDisplayName(comment.getRecipientId(), comment.getRecipientAppellation()));

					// recipient is the sender or has no name: no "reply" part
					if (comment.getMemberId() == comment.getRecipientId() || TextUtils.isEmpty(toName))
						buffer.append("<font color=\"" + linkColor + "\">" + fromName + "</font>" + " : "
								+ htmlText(comment.getText()));
					else
						buffer.append("<font color=\"" + linkColor + "\">" + fromName + "</font>" + " "
								+ context.getString(R.string.reply) + " " + "<font color=\"" + linkColor + "\">"
								+ toName + "</font>" + " : " + htmlText(comment.getText()));

					// A break goes only between comments, so no empty line follows the last one.
					if (j < (comments.size() - 1))
						buffer.append("<br>");
				}
			}

			buffer.append("</body></html>");
			spanned = Html.fromHtml(buffer.toString());

		}
		return spanned;
	}

	private static String htmlText(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Entries by the signed-in member show the account's stored appellation instead of the name
	 * carried in the message. An id of zero or less never matches. An empty result falls back to
	 * the "me" string resource.
	 */
	private String getDisplayName(long memberId, String displayName) {
		if(memberId > 0 && memberId == userInfo.getMemberId()){
			displayName = userInfo.getAppellation();
		}
		
		if (TextUtils.isEmpty(displayName))
			displayName = context.getString(R.string.me);
		return displayName;
	}

	void loadPhoto(String url, MessageViewHolder holder) {
		// An empty url clears any bitmap and bar left from a reused view.
		if (TextUtils.isEmpty(url)) {
			holder.thumbView.setImageBitmap(null);
			holder.loadingBar.setVisibility(View.GONE);
		} else {
			Bitmap bitmap = null;
			// No callback is passed here, so an image not returned now stays unset until the row
			// is bound again.
			if (thumbnailOnly) {
				bitmap = imageLoader.loadThumbnail(url, imageConfig.screenWidth, imageConfig.screenWidth,
						ImageView.ScaleType.CENTER_CROP);
				holder.loadingBar.setVisibility(View.GONE);
			} else {
				bitmap = imageLoader.loadThumbnail(url, imageConfig.screenWidth, imageConfig.screenWidth,
						ImageView.ScaleType.CENTER_CROP, null, null, imageCallback);
			}
			if (bitmap != null) {
				holder.thumbView.setImageBitmap(bitmap);
				holder.loadingBar.setVisibility(View.GONE);
			} else {
				holder.thumbView.setImageBitmap(null);
				// The loading bar appears only in the callback mode, where the image can still
				// arrive later.
				if (!thumbnailOnly)
					holder.loadingBar.setVisibility(View.VISIBLE);
			}
			holder.imageUrl = url;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setMessages(ArrayList messages) {
		this.messages = messages;
	}

	private final StateCallback imageCallback = new MessageStateListener(this);

	private AppInfo imageConfig;

	/**
	 * Turning thumbnail-only off refreshes every row, so rows reload with the callback and loading
	 * bar. Turning it on takes effect only at the next bind.
	 */
	public void setThumbnailOnly(boolean thumbnailOnly) {
		this.thumbnailOnly = thumbnailOnly;
		if (!thumbnailOnly)
			notifyDataSetChanged();
	}

	private View.OnClickListener noteClickListener = new EmptyClickListener2(this);

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the message object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder messageViewHolder = null;
		View view = convertView;

		// A new row inflates the layout and caches its child views in a holder kept as the tag. A
		// recycled row reuses that holder as it is.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.adapter_baby_msg, null);
			messageViewHolder = new MessageViewHolder();
			messageViewHolder.noteView = (TextView) view.findViewById(R.id.note);

			messageViewHolder.moreButton = view.findViewById(R.id.more);
			messageViewHolder.commentButton = view.findViewById(R.id.comment);
			messageViewHolder.commentDivider = view.findViewById(R.id.comment_dashed);

			messageViewHolder.infoView = (TextView) view.findViewById(R.id.role);
			messageViewHolder.timeView = (TextView) view.findViewById(R.id.datetime);
			messageViewHolder.thumbView = (ImageView) view.findViewById(R.id.baby_photo);
			messageViewHolder.loadingBar = (ProgressBar) view.findViewById(R.id.loading);

			messageViewHolder.typeIcon = (ImageView) view.findViewById(R.id.play);
			messageViewHolder.durationText = (TextView) view.findViewById(R.id.duration);
			messageViewHolder.downloadBar = (ProgressBar) view.findViewById(R.id.downloading);
			view.setTag(messageViewHolder);

		} else {
			messageViewHolder = (MessageViewHolder) view.getTag();
		}

		// Click listeners, position and download state are reset on every bind, because a recycled
		// holder still carries those of the row it showed last.
		messageViewHolder.noteView.setOnClickListener(new EmptyClickListener(this));
		messageViewHolder.position = position;
		messageViewHolder.downloadBar.setVisibility(View.INVISIBLE);
		messageViewHolder.downloading = false;
		// The listener captures this position and holder, so later progress can be matched against
		// holder.position.
		messageViewHolder.downloadListener = new MessageDownloadListener(this, position, messageViewHolder);
		try {
			BabyMessage message = (BabyMessage) messages.get(position);
			String thumbnailUrl = message.getThumbnailUrlForScreen(context);
			
			ArrayList<Comment>  comments = message.getComments();
			
			// Note and dashed divider are hidden together when there is nothing to show, and also
			// whenever buildNoteText returns null.
			if (TextUtils.isEmpty(message.getText()) && (comments == null || comments.size() <= 0)) {
				messageViewHolder.noteView.setVisibility(View.GONE);
				messageViewHolder.commentDivider.setVisibility(View.GONE);
			} else {
				Spanned spanned = buildNoteText(message, "#b08b60");
				if (spanned == null) {
					messageViewHolder.noteView.setVisibility(View.GONE);
					messageViewHolder.commentDivider.setVisibility(View.GONE);

				} else {
					messageViewHolder.noteView.setVisibility(View.VISIBLE);
					messageViewHolder.noteView.setText(spanned);
					messageViewHolder.commentDivider.setVisibility(View.VISIBLE);
				}
			}
			messageViewHolder.timeView.setText(TimeUtils.getRelativeTime(context, message.getCreateTime()));
			messageViewHolder.infoView.setText(getDisplayName(message.getMemberId(), message.getMemberName()));
			messageViewHolder.moreButton.setOnClickListener(new RowMoreClickListener(this, message));
			messageViewHolder.commentButton.setOnClickListener(new RowCommentClickListener(this, message));

			loadPhoto(thumbnailUrl, messageViewHolder);

			if (message.getMediaType() == MessageType.VIDEO) {
				messageViewHolder.typeIcon.setVisibility(View.VISIBLE);
				messageViewHolder.durationText.setVisibility(View.VISIBLE);
				// The duration gets a trailing double-quote mark, so 12 is shown as 12".
				messageViewHolder.durationText.setText(message.getVideoDuration() + "\"");
			} else {
				messageViewHolder.typeIcon.setVisibility(View.GONE);
				messageViewHolder.durationText.setVisibility(View.GONE);
			}

			activeHolders.add(messageViewHolder);

		} catch (Throwable e) {
			Log.e("MessageLoaderAdapter", "BindView", e);
		}

		return view;
	}

}
