/*
 * Shows a family's baby messages in a pull-to-refresh list, and lets the user post photos and
 * videos, comment on, save and delete messages. At start it shows the last message-list response
 * cached in a per-account preference, then asks the server again through uiHandler. Network work
 * goes through familyApi or DownloadTask with a request code, and the result comes back to
 * onSuccess, handleFailure or handleRequestError, which switch on that code. The package-visible
 * fields, above all messages, selectedMessage and pendingComment, are shared state: listener
 * classes get the activity passed in, and the result handlers read and change these fields. Media
 * flows through activity results: capture or pick, then a preview screen, then a new message
 * inserted at the top and cached.
 */
package com.ksyun.family.babymsg;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ksyun.family.BasicActivity;
import com.ksyun.family.FamilyPaths;
import com.ksyun.family.LoginSelectActivity;
import com.ksyun.family.R;
import com.ksyun.family.dialog.MenuDialog;
import com.ksyun.family.dialog.MenuDialogBuilder;
import com.ksyun.family.dialog.NoteDialog;
import com.ksyun.family.dialog.NoteDialogBuilder;
import com.ksyun.family.dialog.NoteSubmitCallback;
import com.ksyun.family.setting.SettingActivity;
import com.ksyun.family.transfer.DownloadTask;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.Base64Utils;
import com.ksyun.family.util.FamilyDirs;
import com.ksyun.family.util.JsonUtils;
import com.ksyun.family.util.MediaUtils;
import com.ksyun.family.util.ViewState;
import com.ksyun.family.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyMessageListActivity extends BasicActivity implements View.OnClickListener {

	/**
	 * Codes for startActivityForResult. onActivityResult matches them only when resultCode is
	 * RESULT_OK, so a cancelled screen does nothing here.
	 */
	static final int REQUEST_CAPTURE_PHOTO = 1001;
	static final int REQUEST_PICK_PHOTO = 1003;
	private static final int REQUEST_PREVIEW_PHOTO = 1004;
	private static final int REQUEST_TIMELINE = 1005;
	static final int REQUEST_SETTING = 1006;
	private static final int REQUEST_PREVIEW_VIDEO = 1002;
	static final int REQUEST_CAPTURE_VIDEO = 1007;

	/**
	 * Codes for network tasks. queryCount and DownloadTask receive theirs as explicit arguments
	 * here. All of them are compared against the code delivered to onSuccess and handleFailure, so
	 * two requests must not share a value.
	 */
	private static final int REQUEST_GET_MESSAGES = 90010;
	private static final int REQUEST_GET_MEMBERS = 90050;
	private static final int REQUEST_UPLOAD_PHOTO = 90080;
	private static final int REQUEST_DELETE_MESSAGE = 90160;
	private static final int REQUEST_CREATE_MESSAGE = 90180;
	private static final int REQUEST_CHECK_VERSION = 90230;
	private static final int REQUEST_DOWNLOAD_IMAGE = 90240;
	private static final int REQUEST_CREATE_COMMENT = 90310;
	private static final int REQUEST_GET_NEW_MESSAGE_COUNT = 91150;
	private static final int REQUEST_GET_MESSAGE_COUNT = 91153;

	/**
	 * Compared with the server result code from res.getCode(), not with a request code.
	 */
	private static final int ERROR_BABY_NOT_FOUND = 10001;

	/**
	 * Set from the REQUEST_GET_MESSAGE_COUNT reply: a positive count is taken as is, and a count
	 * of zero or less resets it to 1000.
	 */
	int pageSize = 1000;

	/**
	 * Ids for the managed dialogs. onCreateDialog builds each dialog once, and onPrepareDialog
	 * adjusts it before every showing.
	 */
	static final int DIALOG_MORE = 9002;
	static final int DIALOG_UPLOAD = 9003;

	static final int DIALOG_NOTE = 9004;

	/**
	 * What codes ListMessageHandler gets via uiHandler. MSG_SELECT_MESSAGE carries a list index in
	 * arg1, and MSG_SAVE_SUCCESS carries the destination path in obj.
	 */
	static final int MSG_QUERY_MESSAGES = 2002;
	static final int MSG_SAVE_SUCCESS = 2003;
	static final int MSG_SELECT_MESSAGE = 2005;
	static final int MSG_REFRESH_COMPLETE = 2008;

	/**
	 * The adapter's data. handleMessageList may replace this reference with a new list and hand it
	 * to adapter.setMessages, so code must read the field each time rather than keep an old
	 * reference.
	 */
	ArrayList<BabyMessage> messages = new ArrayList<BabyMessage>();

	ArrayList<Object> items = new ArrayList<Object>();

	BabyMessageAdapter adapter;

	PullToRefreshListView listView;

	private TextView babyNameView, countView;

	private View headerView;

	private LayoutInflater inflater;

	ProgressBar loadingView, emptyLoadingView;
	View emptyView;
	private View emptyAddView;

	/**
	 * Cleared when the message query succeeds or fails, in onSuccess and handleFailure.
	 */
	boolean loading = false;

	/**
	 * The message that the note dialog, the more menu, delete, comment updates, saveVideo and
	 * saveImage act on. It must be set before DIALOG_NOTE or DIALOG_MORE is shown, because
	 * onPrepareDialog dereferences it.
	 */
	BabyMessage selectedMessage;
	/**
	 * Reset to null each time the note dialog is prepared. An empty REQUEST_CREATE_COMMENT
	 * response appends it locally when it is non-null.
	 */
	Comment pendingComment;

	Handler uiHandler = new ListMessageHandler(this);

	private boolean showGuide;
	private Animation fadeInAnimation, fadeOutAnimation;
	
	/**
	 * Appended to the end of messages when REQUEST_CREATE_MESSAGE succeeds, if non-null at that
	 * time.
	 */
	private BabyMessage pendingMessage;
	/**
	 * After REQUEST_CAPTURE_PHOTO, the preview opens only if this file is set and exists.
	 */
	File cameraFile;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_babymsglist;
	}

	private NoteSubmitCallback commentSubmitListener = new CommentSubmitListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(getApplicationContext());
		countView = (TextView) findViewById(R.id.count);
		// The refresh header holds the empty view, the add button and the baby name, so those are
		// looked up on headerView and not on the activity.
		headerView = inflater.inflate(R.layout.layout_refresh_header, null);
		listView = (PullToRefreshListView) findViewById(R.id.baby_list);
		listView.addHeaderView(headerView);
		listView.setOnScrollListener(scrollListener);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnRefreshListener(new RefreshListener(this));

		emptyView = headerView.findViewById(R.id.empty_view);
		emptyView.setVisibility(View.GONE);
		emptyLoadingView = (ProgressBar) findViewById(R.id.empty_loading);
		emptyAddView = headerView.findViewById(R.id.empty_add);
		emptyAddView.setOnClickListener(new ShowDialogClickListener(this));

		babyNameView = (TextView) headerView.findViewById(R.id.baby_name);

		loadingView = (ProgressBar) findViewById(R.id.loading);
		// The adapter gets the same list object as messages, so add and remove calls on messages
		// show up after notifyDataSetChanged.
		adapter = new BabyMessageAdapter(this, messages, moreClickListener, commentClickListener);

		listView.setAdapter(adapter);

		maskView.setBackgroundResource(R.drawable.guide_1);
		maskView.setOnClickListener(guideClickListener);

		// isFirstTime also clears the stored flag, so this is true only on the first launch.
		showGuide = isFirstTime();
		if (!showGuide) {
			maskView.setVisibility(View.GONE);
		} else {
			maskView.setVisibility(View.VISIBLE);
			// On first launch this listener replaces guideClickListener, which was set just above.
			maskView.setOnClickListener(new MenuClickListener(this));
		}

		fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		fadeInAnimation.setDuration(2000);
		fadeInAnimation.setFillAfter(true);
		fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		fadeInAnimation.setDuration(2000);
		fadeOutAnimation.setFillAfter(true);

		// A cached response fills the list at once, before the server query queued below answers.
		String json = getMessagesJson();
		if (!TextUtils.isEmpty(json)) {
			handleMessageList(json);
		}

		uiHandler.sendEmptyMessage(MSG_QUERY_MESSAGES);

		sendBroadcast(new Intent("com.ksyun.family.ACTION_DEFAULT_EXIT"));

		checkVersion(false);

		queryNewMessageCount();
		queryMembers();
	}

	/**
	 * Steps through the guide by the shown_guide preference. A value of 0 hides the mask. A value
	 * of 1 switches to the second image and stores 2, so the next click, which then reads 2, hides
	 * it. The default of -1 matches no branch and leaves the mask as it is.
	 */
	private View.OnClickListener guideClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (getShownGuide() == 0) {
				maskView.setVisibility(View.GONE);
			} else if (getShownGuide() == 1) {
				maskView.setBackgroundResource(R.drawable.guide_2);
				setShownGuide(2);
			} else if (getShownGuide() == 2) {
				maskView.setVisibility(View.GONE);
			}
		};
	};

	private AdapterView.OnItemClickListener itemClickListener = new MessageItemClickListener(this);

	private OnMessageMoreClickListener moreClickListener = new MoreClickListener(this);

	private OnMessageClickListener commentClickListener = new CommentClickListener(this);

	AbsListView.OnScrollListener scrollListener = new MessageScrollListener(this);

	/**
	 * Starts from the base class dialog, so ids not handled here still get the base class result.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
		case DIALOG_NOTE:
			dialog = new NoteDialogBuilder(this, commentSubmitListener).setTextWatcher(new NoteTextWatcher(this)).create();
			break;
		case DIALOG_UPLOAD:
			dialog = createUploadMenuDialog();
			break;
		case DIALOG_MORE:
			dialog = createMoreMenuDialog();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_NOTE:
			NoteDialog noteDialog = (NoteDialog) dialog;
			noteDialog.setText(null);
			noteDialog.setHint(getString(R.string.reply)
					+ (TextUtils.isEmpty(selectedMessage.getMemberName()) ? getString(R.string.me) : selectedMessage
							.getMemberName()));
			pendingComment = null;
			break;
		case DIALOG_MORE:
			MenuDialog menuDialog = (MenuDialog) dialog;
			View view = menuDialog.getCustomView();
			if (view != null) {
				View share = view.findViewById(R.id.share);
				if (selectedMessage.getMediaType() == MessageType.IMAGE) {
					share.setVisibility(View.VISIBLE);
				} else {
					share.setVisibility(View.GONE);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * One menu with three entries: record video, take a photo, pick a photo. Each button gets its
	 * own listener holding this activity.
	 */
	private Dialog createUploadMenuDialog() {
		MenuDialog dialog = new MenuDialogBuilder(this).setCancelButton(R.string.cancel, null).build();
		View view = getLayoutInflater().inflate(R.layout.layout_upload_menu, null);
		Button recordVideo = (Button) view.findViewById(R.id.video);
		Button capture = (Button) view.findViewById(R.id.capture);
		Button pickPhoto = (Button) view.findViewById(R.id.upload);
		recordVideo.setOnClickListener(new RecordVideoClickListener(this));
		capture.setOnClickListener(new CameraClickListener(this));
		pickPhoto.setOnClickListener(new UploadClickListener(this));
		dialog.setCustomView(view);
		return dialog;
	}

	/**
	 * The share and delete listeners also receive the dialog; the save listener gets only the
	 * activity.
	 */
	private Dialog createMoreMenuDialog() {
		MenuDialog dialog = new MenuDialogBuilder(this).setCancelButton(R.string.cancel, null).build();
		View view = getLayoutInflater().inflate(R.layout.layout_more_menu, null);
		view.findViewById(R.id.share).setOnClickListener(new ShareDialogClickListener(this, dialog));
		view.findViewById(R.id.save).setOnClickListener(new SaveClickListener(this));
		view.findViewById(R.id.delete).setOnClickListener(new DeleteClickListener(this, dialog));
		dialog.setCustomView(view);
		return dialog;
	}

	@Override
	protected void onSuccess(TaskResult res, int code) {
		switch (code) {
		case REQUEST_GET_MEMBERS:
			String json = (String) res.getData();
			if (!TextUtils.isEmpty(json)) {
				// Member data is stored only when the response is non-empty.
				saveMembersJson(json);
			}
			break;
		case REQUEST_GET_MESSAGES:
			emptyLoadingView.setVisibility(View.GONE);
			json = (String) res.getData();
			handleMessageList(json);
			// Each successful message load also asks for the count again, to refresh pageSize.
			queryPageSize();
			// A successful message refresh hides the count badge. queryNewMessageCount can show it
			// again.
			countView.setVisibility(View.GONE);
			countView.setText(null);
			reportEvent(app.getStoredMobile(), "query_messages", "success");
			loading = false;
			break;
		case REQUEST_CREATE_MESSAGE:
			dismissProgressDialog();
			if (pendingMessage != null) {
				messages.add(pendingMessage);
				adapter.notifyDataSetChanged();
			}
			reportEvent(app.getStoredMobile(), "create_message", "success");
			break;
		case REQUEST_CREATE_COMMENT:
			json = (String) res.getData();
			// An empty reply means the server sent no comment list back, so the pending comment is
			// appended locally. Otherwise data.comments replaces both the parsed comments and the
			// raw commentsJson of selectedMessage.
			if (TextUtils.isEmpty(json)) {
				if (pendingComment != null) {
					addComment(pendingComment);
					adapter.notifyDataSetChanged();
				}
			} else {
				try {
					JSONObject respJson = new JSONObject(json);
					JSONObject data = respJson.getJSONObject("data");
					JSONArray comments = JsonUtils.optJSONArray(data, "comments");
					if (comments != null) {
						selectedMessage.setCommentsJson(comments.toString());
						ArrayList<Comment> list = new ArrayList<Comment>();
						for (int i = 0; i < comments.length(); i++) {
							JSONObject item = comments.getJSONObject(i);
							Comment cmt = new Comment();
							cmt.setText(decodeField(JsonUtils.optString(item, "text")));
							JSONObject member = JsonUtils.optJSONObject(item, "member");
							if (member != null) {
								cmt.setMemberId(JsonUtils.optLong(member, "id"));
								cmt.setMemberAppellation(decodeField(JsonUtils.optString(member,
										"appellation")));
							}
							JSONObject recipient = JsonUtils.optJSONObject(item, "recipient");
							if (recipient != null) {
								cmt.setRecipientId(JsonUtils.optLong(recipient, "id"));
								cmt.setRecipientAppellation(decodeField(JsonUtils.optString(recipient,
										"appellation")));
							}
							list.add(cmt);
						}
						selectedMessage.setComments(list);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_DELETE_MESSAGE:
			showToast(R.string.msg_delete_success);
			// The message is removed from both the list and the cached response, so a later start
			// from cache does not bring it back.
			messages.remove(selectedMessage);
			removeCachedMessage(selectedMessage);
			if (messages.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
			reportEvent(app.getStoredMobile(), "delete_message", "success");
			break;
		case REQUEST_GET_NEW_MESSAGE_COUNT:
			json = (String) res.getData();
			if (!TextUtils.isEmpty(json)) {
				try {
					JSONObject response = new JSONObject(json);
					// A missing data or count key throws. The exception is caught and the badge
					// stays as it was. For example, a count of 3 shows the badge with "3", and 0
					// hides it.
					int count = response.getJSONObject("data").getInt("count");
					if (count > 0) {
						countView.setVisibility(View.VISIBLE);
						countView.setText(String.valueOf(count));
					} else {
						countView.setVisibility(View.GONE);
						countView.setText(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_GET_MESSAGE_COUNT:
			json = (String) res.getData();
			if (!TextUtils.isEmpty(json)) {
				try {
					JSONObject response = new JSONObject(json);
					// For example, a count of 25 sets pageSize to 25, and 0 sets it back to 1000.
					int size = response.getJSONObject("data").getInt("count");
					if(size >0){
						pageSize=size;
					}else{
						pageSize=1000;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_UPLOAD_PHOTO:
			json = (String) res.getData();
			if (!TextUtils.isEmpty(json)) {
				try {
					JSONObject response = new JSONObject(json);
					JSONObject data = response.getJSONObject("data");
					String key = data.getString("object");
					String type = data.getString("content-type");
					if (TextUtils.equals("image/*", type)) {
						createMessage(null, null, null, key, 0, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reported as success whenever the response is non-empty, even if the parse above
				// threw.
				reportEvent(app.getStoredMobile(), "upload_photo", "success");
			}
			break;
		case REQUEST_CHECK_VERSION:
			dismissProgressDialog();
			handleVersionResponse(res);
			break;
		default:
			break;
		}
	}

	@Override
	protected void handleFailure(TaskResult res, int code) {
		super.handleFailure(res, code);
		dismissProgressDialog();
		switch (code) {
		case REQUEST_GET_MESSAGES:
			emptyLoadingView.setVisibility(View.GONE);
			uiHandler.sendEmptyMessage(MSG_REFRESH_COMPLETE);
			reportEvent(app.getStoredMobile(), "query_messages", "fail");
			loading = false;
			break; 
		case REQUEST_DELETE_MESSAGE:
			reportEvent(app.getStoredMobile(), "delete_message", "fail");
			break;
		case REQUEST_UPLOAD_PHOTO:
			reportEvent(app.getStoredMobile(), "upload_photo", "fail");
			break;
		case REQUEST_CREATE_MESSAGE:
			reportEvent(app.getStoredMobile(), "create_message", "fail");
			break;
		}
	}

	@Override
	protected void handleRequestError(TaskResult res, int code) {
		super.handleRequestError(res, code);
		// ERROR_BABY_NOT_FOUND completes the pull-to-refresh, as a failed message query does.
		if (res.getCode() == ERROR_BABY_NOT_FOUND) {
			uiHandler.sendEmptyMessage(MSG_REFRESH_COMPLETE);
		}
	}

	@Override
	protected void onConnectivityChanged(boolean networkAvailable) {
		// Completes any pending pull-to-refresh when the network comes back.
		if (networkAvailable)
			uiHandler.sendEmptyMessage(MSG_REFRESH_COMPLETE);
	}

	@Override
	protected ViewState getTitleMode() {
		return ViewState.GONE;
	}

	@Override
	protected int[] getClickIds() {
		return new int[] { R.id.setting, R.id.timeline, R.id.upload, R.id.count };
	}

	@Override
	protected String getReferPage() {
		return "baby_message_list";
	}

	/**
	 * Reads the cached message-list response from the current account's preference store, or null
	 * when none is stored.
	 */
	protected String getMessagesJson() {
		String account = getCurrentAccount();
		cn.sybedor.android.utils.PreferenceStore store = cn.sybedor.android.utils.PreferenceStore.getInstance(getApplicationContext(), account);
		return store.getString("msgs_json", null);
	}

	/**
	 * commit writes synchronously, so a getMessagesJson call right after sees the new value.
	 */
	private void saveMessagesJson(String json) {
		String account = getCurrentAccount();
		SharedPreferences.Editor editor = cn.sybedor.android.utils.PreferenceStore.getInstance(this, account).edit();
		editor.putString("msgs_json", json);
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case REQUEST_PREVIEW_VIDEO:
				uiHandler.sendEmptyMessage(MSG_QUERY_MESSAGES);
				break;
			// Guide state 1 brings back the mask with the second guide image after the first photo
			// preview.
			case REQUEST_PREVIEW_PHOTO:
				if (getShownGuide() == 1) {
					maskView.setBackgroundResource(R.drawable.guide_2);
					maskView.setVisibility(View.VISIBLE);
				}

				// If the preview returns the created message, it is put at the top and cached
				// without a server round trip. Otherwise the list is queried again.
				if (data != null && null != data.getParcelableExtra("extra_message")) {
					BabyMessage message = (BabyMessage) data.getParcelableExtra("extra_message");
					messages.add(0, message);
					cacheMessage(message);
					hideEmptyView();
					adapter.notifyDataSetChanged();
					listView.setSelection(0);
				} else {
					uiHandler.sendEmptyMessage(MSG_QUERY_MESSAGES);
					listView.setSelection(0);
				}
				break;
			case REQUEST_CAPTURE_PHOTO:
				if (cameraFile != null && cameraFile.exists()) {
					Intent preview = new Intent(getApplicationContext(), CameraPreviewActivity.class);
					preview.putExtra("extra_path", cameraFile.getAbsolutePath());
					startActivityForResult(preview, REQUEST_PREVIEW_PHOTO);
					reportEvent(app.getStoredMobile(), "take_photo", "success");
				}
				break;
			case REQUEST_PICK_PHOTO:
				// The file path is taken from the MediaStore DATA column. When the query gives no
				// row, the raw URI path is used instead and must pass MediaUtils.isImageFile, or a
				// toast is shown and nothing opens.
				if (data != null && data.getData() != null) {
					Uri uri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					String path = uri.getPath();
					Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						int idx = cursor.getColumnIndex(proj[0]);
						path = cursor.getString(idx);
						cursor.close();
					} else {
						if (cursor != null)
							cursor.close();
						File f = new File(path);
						if (!MediaUtils.isImageFile(f)) {
							showToast(R.string.msg_select_image_only);
							break;
						}
					}

					// The preview works on a copy, so the user's own file stays as it was.
					String copy = FamilyDirs.getStorageDir() + "su27.jpeg";
					// Each pick overwrites the same fixed-name file in the storage directory.
					cn.sybedor.android.utils.FileUtils.copy(new File(path), new File(copy), new File(path).length());
					Intent preview = new Intent(this, UploadPhotoPreviewActivity.class);
					preview.putExtra("extra_path", copy);
					startActivityForResult(preview, REQUEST_PREVIEW_PHOTO);
				} else {
					showToast(R.string.msg_select_photo_from_cdim);
				}
				break;
			case REQUEST_TIMELINE:
				if (data != null) {
					boolean isEmpty = data.getBooleanExtra("extra_is_empty", false);
					if (isEmpty) {
						showDialog(DIALOG_UPLOAD);
					} else {
						// The index stays -1 when the returned id is 0 or less or matches no
						// loaded message. That -1 is still sent as arg1.
						int messageId = data.getIntExtra("extra_message_id", -1);
						int idx = -1;
						for (int i = 0; i < messages.size(); i++) {
							BabyMessage message = messages.get(i);
							if (messageId > 0 && message.getMessageId() == messageId) {
								idx = i;
								break;
							}
						}
						uiHandler.obtainMessage(MSG_SELECT_MESSAGE, idx, -1).sendToTarget();
					}
				}
				break;
			case REQUEST_SETTING:
				if (data != null) {
					// On logout the login choice screen opens before this activity finishes. On
					// exit it only finishes.
					if (data.getBooleanExtra("extra_is_logout", false)) {

						startActivity(new Intent(this, LoginSelectActivity.class));
						finish();
					} else if (data.getBooleanExtra("extra_is_exit", false)) {
						finish();
					}
				}
				break;
			case REQUEST_CAPTURE_VIDEO:
				//把视频复制到手机storage目录
				String destName = FamilyDirs.getStorageDir()+"su27.mp4"; 
				if (data != null) {
					Uri uri = data.getData();
					if(uri != null){
						String[] proj = { MediaStore.Images.Media.DATA }; 
						Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
						if (cursor != null && cursor.getCount() > 0) {
							cursor.moveToFirst();
							int idx = cursor.getColumnIndex(proj[0]);
							String path = cursor.getString(idx);
							cn.sybedor.android.utils.FileUtils.copy(new File(path),new File(destName),new File(path).length());
						}
						if (cursor != null)
							cursor.close();
					}
				}
				File f = new File(destName);
				if(f.exists()){
					String thumb = extractVideoFrame(f, 10);
					Intent previewVideo = new Intent(this, VideoPreviewActivity.class);
					previewVideo.putExtra("extra_path", destName);
					previewVideo.putExtra("extra_thumb", thumb);
					startActivityForResult(previewVideo, REQUEST_PREVIEW_VIDEO);
				}
				
				break;
			default:
				break;
			}
			break;
		case RESULT_CANCELED:
		default:
			break;
		}
	}

	/**
	 * Rewrites the cached response as {"result":"ok","data":[...]} without the items whose id
	 * equals the message's id. With no cache, a null message or an empty data array, nothing is
	 * saved. A JSON error is printed and the cache stays as it was.
	 */
	private void removeCachedMessage(BabyMessage message) {
		String json = getMessagesJson();
		if(TextUtils.isEmpty(json) || message == null) return;
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray dataArray = obj.getJSONArray("data");
			JSONArray array = new JSONArray();
			if (dataArray != null && dataArray.length() > 0) {
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject item = dataArray.getJSONObject(i);
					if(item.getInt("id")== message.getMessageId()) continue;
					array.put(item);
				}
				JSONObject response = new JSONObject();
				response.put("result", "ok");
				response.put("data", array);
				saveMessagesJson(response.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts a message at the front of the cached data array, in the same order as messages.add(0,
	 * ...). With no cache yet, a new response holding only this item is saved.
	 */
	private void cacheMessage(BabyMessage message) {
		String json = getMessagesJson();
		if(message != null){
			try {
				JSONObject item = new JSONObject();
				item.put("id", message.getMessageId());
				// The same shape as the server's items, which handleMessageList reads back.
				JSONObject member = new JSONObject();
				member.put("id", message.getMemberId());
				// Appellation and text are stored Base64-encoded. The thumbnail URL is written
				// under the thumbnail, image and preview keys alike.
				member.put("appellation", Base64Utils.encodeBase64(message.getMemberName()));
				item.put("member", member);
				item.put("text", Base64Utils.encodeBase64(message.getText()));
				item.put("custom", message.getCustomSizeImageUrl());
				item.put("thumbnail", message.getThumbnailUrl());
				item.put("image", message.getThumbnailUrl());
				item.put("preview", message.getThumbnailUrl());
				item.put("createTime", message.getCreateTime());
				// Comments are copied only when the message already has raw comment JSON.
				if (!TextUtils.isEmpty(message.getCommentsJson())) {
					item.put("comments", new JSONArray(message.getCommentsJson()));
				}
				if (TextUtils.isEmpty(json)) {
					JSONArray array = new JSONArray();
					JSONObject response = new JSONObject();
					array.put(item);
					response.put("result", "ok");
					response.put("data", array);
					saveMessagesJson(response.toString());
				} else {
					JSONObject obj = new JSONObject(json);
					JSONArray dataArray = obj.getJSONArray("data");
					JSONArray array = new JSONArray();
					array.put(item);
					if (dataArray != null && dataArray.length() > 0) {
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject jsonObject = dataArray.getJSONObject(i);
							array.put(jsonObject);
						}
					}
					JSONObject response = new JSONObject();
					response.put("result", "ok");
					response.put("data", array);
					saveMessagesJson(response.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void queryMembers(){
		String account = getCurrentAccount();
		String token = getToken(account);
		String familyId = getFamilyId(account);
		familyApi.queryMembers(getApplicationContext(), getHandler(), token, familyId);
	}
	
	/**
	 * Asks for the count since the last saved message id. The result arrives as
	 * REQUEST_GET_NEW_MESSAGE_COUNT and drives the count badge.
	 */
	final void queryNewMessageCount() {
		int lastId = getLastestId();
		String account = getCurrentAccount();
		String token = getToken(account);
		String familyId = getFamilyId(account);
		familyApi.queryCount(getApplicationContext(), getHandler(), token, familyId, String.valueOf(lastId), REQUEST_GET_NEW_MESSAGE_COUNT);
	}



	/**
	 * Forwards a message creation to familyApi for the current account's token and family id. The
	 * reply arrives as REQUEST_CREATE_MESSAGE.
	 */
	private void createMessage(String text, String audioUrl, String videoUrl, String imageUrl, long videoDuration, long audioDuration) {
		String account = getCurrentAccount();
		String token = getToken(account);
		String familyId = getFamilyId(account);
		familyApi.createMessage(getApplicationContext(), getHandler(), token, familyId, text, audioUrl, videoUrl,
				imageUrl, videoDuration, audioDuration);
	}

	/**
	 * Copies the cached video to a new file named from the message id and a timestamp. If no
	 * cached copy exists, it downloads the video there when the network is available. msg carries
	 * the destination path for MSG_SAVE_SUCCESS.
	 */
	final void saveVideo() {
		// The cached copy is named by getVideoFileName in the storage directory. The saved copy is
		// named <message id>_<yyyyMMdd_HHmmss>.mp4 in the family directory.
		File cache = new File(FamilyDirs.getStorageDir() + selectedMessage.getVideoFileName());
		String name = selectedMessage.getMessageId() + "_"
				+ DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".mp4";
		FamilyPaths.ensureDirectory(FamilyPaths.familyDir);
		File dest = new File(FamilyPaths.familyDir, name);
		// msg is handed only to the download listener. The local copy through SaveFileTask does
		// not receive it.
		Message msg = uiHandler.obtainMessage(MSG_SAVE_SUCCESS, dest.getAbsolutePath());
		if (cache.exists()) {
			new SaveFileTask(this, cache, dest).execute();
		} else if (checkNetworkOrPrompt()) {
			getCurrentAccount();
			familyApi.downloadFile(getApplicationContext(), getHandler(), selectedMessage, FamilyPaths.familyDir, name,
					"video/mpeg", new DownloadCompleteListener(this, msg));
		}
	}

	/**
	 * Works the same way as saveVideo, but uses the screen-sized thumbnail as both the cached
	 * file and the download source.
	 */
	final void saveImage() {
		File cache = new File(FamilyDirs.getStorageDir() + selectedMessage.getThumbMd5ForScreen(getApplicationContext()));
		String name = selectedMessage.getMessageId() + "_"
				+ DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpeg";
		FamilyPaths.ensureDirectory(FamilyPaths.familyDir);
		File dest = new File(FamilyPaths.familyDir, name);
		Message msg = uiHandler.obtainMessage(MSG_SAVE_SUCCESS, dest.getAbsolutePath());
		if (cache.exists()) {
			new SaveFileTask(this, cache, dest).execute();
		} else if (checkNetworkOrPrompt()) {
			String token = getToken(getCurrentAccount());
			// Downloads through DownloadTask with REQUEST_DOWNLOAD_IMAGE and the screen-sized
			// thumbnail URL. SaveResultCallbackAdapter carries msg for the success message.
			new DownloadTask(getApplicationContext(), getHandler(), REQUEST_DOWNLOAD_IMAGE, token, name,
					FamilyPaths.familyDir, selectedMessage.getThumbnailUrlForScreen(getApplicationContext()), new SaveResultCallbackAdapter(this, msg), false).execute();
		}
	}

	/**
	 * Appends to selectedMessage's comment list, creating one when it is null. Does nothing when
	 * no message is selected.
	 */
	private void addComment(Comment comment) {
		if (selectedMessage != null) {
			ArrayList<Comment> comments = selectedMessage.getComments();
			if (comments == null)
				comments = new ArrayList<Comment>();
			comments.add(comment);
			selectedMessage.setComments(comments);
		}
	}

	/**
	 * Parses a message list response, caches it, updates the adapter only when something changed,
	 * and records the highest message id seen. An empty or missing string changes nothing on
	 * screen. A JSON error still completes the pull-to-refresh.
	 */
	final void handleMessageList(String json) {
		try {
			getMessagesJson();
			// A non-empty raw response is cached before parsing, so onCreate and onStart see it even
			// if parsing below throws.
			if (!TextUtils.isEmpty(json))
				saveMessagesJson(json);
			if (!TextUtils.isEmpty(json)) {
				JSONObject obj = new JSONObject(json);
				// A response without a data array throws here. The catch below still completes the
				// refresh.
				JSONArray dataArray = obj.getJSONArray("data");
				ArrayList<BabyMessage> data = new ArrayList<BabyMessage>();
				int lastId = getLastestId();
				int oldLength = messages.size();
				boolean newly = false;
				if (dataArray.length() > 0) {
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject itemJson = dataArray.getJSONObject(i);
						int id = itemJson.getInt("id");
						String image = JsonUtils.optString(itemJson, "image");
						String thumbnail = JsonUtils.optString(itemJson, "thumbnail");
						String text = JsonUtils.optString(itemJson, "text");
						String createTime = JsonUtils.optString(itemJson, "createTime");
						// The preview key feeds the small thumbnail, and custom feeds the
						// custom-size image URL.
						String smallThumb = JsonUtils.optString(itemJson, "preview");
						String customImage = JsonUtils.optString(itemJson, "custom");
						String video = JsonUtils.optString(itemJson, "video");// 视频
						String audio = JsonUtils.optString(itemJson, "voice");// 语音
						String videoThumb = JsonUtils.optString(itemJson, "videoParam");
						String audioThumb = JsonUtils.optString(itemJson, "voiceParam");
						long videoTime = JsonUtils.optLong(itemJson, "videoLong");// 视频时长
						long audioTime = JsonUtils.optLong(itemJson, "voiceLong");// 音频时长
						JSONObject memberJson = JsonUtils.optJSONObject(itemJson, "member");
						JSONArray commentsJson = JsonUtils.optJSONArray(itemJson, "comments");
						BabyMessage msg = new BabyMessage();
						msg.setCreateTime(createTime);
						msg.setMessageId(id);
						if (memberJson != null) {
							String appellation = JsonUtils.optString(memberJson, "appellation");
							long memberId = JsonUtils.optLong(memberJson, "id");
							msg.setMemberName(decodeField(appellation));
							msg.setMemberId(memberId);
						}
						msg.setText(decodeField(text));
						msg.setImageUrl(image);
						msg.setThumbnailUrl(thumbnail);
						msg.setSmallThumbUrl(smallThumb);
						msg.setCustomSizeImageUrl(customImage);
						msg.setVideoUrl(video);
						msg.setAudioUrl(audio);
						msg.setVideoParam(videoThumb);
						msg.setVoiceParam(audioThumb);
						msg.setVideoDuration(videoTime);
						msg.setAudioDuration(audioTime);
						if (commentsJson != null) {
							msg.setCommentsJson(commentsJson.toString());
							ArrayList<Comment> list = new ArrayList<Comment>();
							for (int j = 0; j < commentsJson.length(); j++) {
								JSONObject comment = commentsJson.getJSONObject(j);
								Comment cmt = new Comment();
								cmt.setText(decodeField(JsonUtils.optString(comment, "text")));
								JSONObject member = JsonUtils.optJSONObject(comment, "member");
								if (member != null) {
									cmt.setMemberId(JsonUtils.optLong(member, "id"));
									cmt.setMemberAppellation(decodeField(JsonUtils.optString(member,
											"appellation")));
								}
								JSONObject recipient = JsonUtils.optJSONObject(comment, "recipient");
								if (recipient != null) {
									cmt.setRecipientId(JsonUtils.optLong(recipient, "id"));
									cmt.setRecipientAppellation(decodeField(JsonUtils.optString(recipient,
											"appellation")));
								}
								list.add(cmt);
							}
							msg.setComments(list);
						}
						data.add(msg);
						// Keeps the largest id seen in this response. queryNewMessageCount and
						// queryPageSize send it as their token.
						if (lastId < id) {
							// For example, with a stored id of 40 and ids 45 then 44 in the
							// response, 45 is saved once and 44 is skipped because it is lower.
							saveLastestId(id);
							lastId = id;
						}
						// Compares each new item with the old item at the same index. A different
						// id, or a different comment count when both have comments, marks the list
						// as changed. For example, old ids [5,4] and new ids [6,5,4] differ at
						// index 0. Identical ids and counts leave the adapter untouched.
						if (!newly && i < oldLength) {
							BabyMessage oldMsg = messages.get(i);
							if (oldMsg == null || oldMsg.getMessageId() != id) {
								newly = true;
							}
							if (oldMsg.getComments() != null && msg.getComments() != null) {
								int oldCmtsSize = oldMsg.getComments().size();
								int cmtsSize = msg.getComments().size();
								if (oldCmtsSize != cmtsSize) {
									newly = true;
								}
							}
						}
					}
					// The empty view is hidden only when the response holds at least one item.
					emptyView.setVisibility(View.GONE);
				}
				// A size change alone also replaces the list. This covers a response that lost
				// items at the end, which the index comparison cannot see.
				if (newly || messages.size() != data.size()) {
					messages = data;
					adapter.setMessages(messages);
					adapter.notifyDataSetChanged();
				}
				uiHandler.sendEmptyMessage(MSG_REFRESH_COMPLETE);
				// The list scrolls back to the top after every parsed response, whether or not the
				// data changed.
				listView.setSelection(0);
				if (messages == null || messages.isEmpty()) {
					showEmptyView();
				}
			}
		} catch (Exception e) {
			uiHandler.sendEmptyMessage(MSG_REFRESH_COMPLETE);
			e.printStackTrace();
		}
	}

	/**
	 * Shows the empty view and fills the header's name from the stored family name.
	 */
	private void showEmptyView() {
		if (maskView.getVisibility() == View.VISIBLE) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
		babyNameView.setText(accountStore.getFamilyName());
	}

	private void hideEmptyView() {
		emptyView.setVisibility(View.GONE);
	}

	/**
	 * Read from the default preference store, not the per-account one, so the guide state is
	 * shared across accounts. It returns -1 when never set.
	 */
	final int getShownGuide() {
		cn.sybedor.android.utils.PreferenceStore store = cn.sybedor.android.utils.PreferenceStore.getInstance(getApplicationContext());
		return store.getInt("shown_guide", -1);
	}

	final void setShownGuide(int status) {
		SharedPreferences.Editor editor = cn.sybedor.android.utils.PreferenceStore.getInstance(getApplicationContext()).edit();
		editor.putInt("shown_guide", status).commit();
	}

	/**
	 * Reads and then clears the first_time flag, so only the first call per preference store
	 * returns true.
	 */
	private boolean isFirstTime() {
		cn.sybedor.android.utils.PreferenceStore store = cn.sybedor.android.utils.PreferenceStore.getInstance(this);
		boolean isFirstTime = store.getBoolean("first_time", true);
		if (isFirstTime) {
			SharedPreferences.Editor editor = store.edit();
			editor.putBoolean("first_time", false).commit();
			cn.sybedor.android.log.LogUtil.debug("BabyListActivity", "is frist time");
		}
		return isFirstTime;
	}

	/**
	 * Sends the same count query as queryNewMessageCount under a different request code. The result sets
	 * pageSize instead of the badge.
	 */
	private void queryPageSize() {
		int lastId = getLastestId();
		String account = getCurrentAccount();
		String token = getToken(account);
		String familyId = getFamilyId(account);
		familyApi.queryCount(getApplicationContext(), getHandler(), token, familyId, String.valueOf(lastId), REQUEST_GET_MESSAGE_COUNT);
	}

	@Override
	public void onBackPressed() {
		if (maskView.getVisibility() == View.VISIBLE) {
			maskView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting:
			Intent setting = new Intent(this, SettingActivity.class);
			startActivityForResult(setting, REQUEST_SETTING);
			reportEvent(app.getStoredMobile(), "click_setting");
			break;
		case R.id.timeline:
			Intent timeline = new Intent(this, BabyMessageTimelineActivity.class);
			startActivityForResult(timeline, REQUEST_TIMELINE);
			reportEvent(app.getStoredMobile(), "click_timeline");
			break;
		case R.id.upload:
			showDialog(DIALOG_UPLOAD);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (TextUtils.isEmpty(getMessagesJson())) {
			messages.clear();
			adapter.notifyDataSetChanged();
			showEmptyView();
		}
		queryNewMessageCount();
		if (TextUtils.equals(getIntent().getStringExtra("msgType"), "new_msg")) {
			uiHandler.sendEmptyMessage(MSG_QUERY_MESSAGES);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		babyNameView.setText(accountStore.getFamilyName());
		queryPageSize();
	}

}
