/*
 * Shows the account's cached messages as a timeline list grouped by day, three messages per row.
 * onCreate loads the stored JSON from preferences, and parseMessages fills dateGroups and
 * messagesByDate and then rows. Only after that does onCreate build the TimelineAdapter over rows.
 * TimelineScrollListener flips the shared scrolling flag during flings and passes it to the
 * adapter. On a first launch with an empty timeline a guide mask is shown, and the empty-state add
 * button hands a result back to the caller.
 */
package com.ksyun.family.babymsg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.BasicActivity;
import com.ksyun.family.FamilyPaths;
import com.ksyun.family.R;
import com.ksyun.family.babymsg.adapter.TimelineAdapter;
import com.ksyun.family.babymsg.adapter.MessageItemListener;
import com.ksyun.family.babymsg.adapter.TimelineRow;
import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BabyMessageTimelineActivity extends BasicActivity  {

	private ListView timelineView; 
	private View emptyView; 
	private TextView dateView;
	/**
	 * Holds days in first-seen order. messagesByDate is a HashMap with no order, so this list
	 * decides the order of the groups.
	 */
	private List<MessageText> dateGroups = new ArrayList<MessageText>(); 
	private Map<String, List<BabyMessage>> messagesByDate = new HashMap<String, List<BabyMessage>>(); 
    /**
     * The adapter is built over this same list instance. parseMessages appends to it and does not
     * clear it along with the two maps.
     */
    private List<TimelineRow> rows = new ArrayList<TimelineRow>(); 
    TimelineAdapter adapter; 
    /**
     * Written by TimelineScrollListener, and true only during a fling.
     */
    boolean scrolling = false; 
    private long unusedTime = 0;
    
	private Handler handler = new TimelineHandler(this);
	private MessageItemListener adapterListener = new TimelineSelectListener(this);
    
    // 根据日期将这些消息捆绑起来，每行三条
	private void parseMessages(String json) {
		// Null or empty JSON shows the empty view and returns before checkNetwork. Any JSON error
		// is printed and swallowed.
		if (TextUtils.isEmpty(json)) {
			emptyView.setVisibility(View.VISIBLE);
			return;
		}
		
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray msgArray = obj.getJSONArray("data");
			messagesByDate.clear();
			dateGroups.clear();
			if (msgArray.length() > 0) {
				emptyView.setVisibility(View.GONE);
				for (int i = 0; i < msgArray.length(); i++) {
					JSONObject msgObject = msgArray.getJSONObject(i);
					int messageId = msgObject.getInt("id"); 
					String imageUrl = msgObject.has("image") ? msgObject.getString("image") : null; 
					String thumbnailUrl = msgObject.has("thumbnail") ? msgObject.getString("thumbnail") : null; 
					String customSizeImageUrl = msgObject.has("custom") ? msgObject.getString("custom") : null;
					String text = msgObject.has("text") ? msgObject.getString("text") : null; 
					String createTime = msgObject.has("createTime") ? msgObject.getString("createTime") : null; 
					// The day key is the createTime text before its first space, so a value of the
					// form "day time" groups under "day". Messages of one day keep their order
					// from the array.
					int spaceIndex = createTime.indexOf(" ");
		    		String day = createTime.substring(0, spaceIndex);
		    		// The first message of a new day creates that day's list and records the day
		    		// in dateGroups.
		    		List<BabyMessage> msgs = messagesByDate.get(day);
		    		if (msgs == null) {
		    			msgs = new ArrayList<BabyMessage>();
		    			messagesByDate.put(day, msgs);
		    			MessageText date = new MessageText();
		    			date.setText(day);
		    			dateGroups.add(date);
		    		}
					String smallThumbUrl = msgObject.has("preview") ? msgObject.getString("preview") : null; 
					String memberName = null; 
					if (msgObject.has("member")) {
						JSONObject member = msgObject.getJSONObject("member"); 
						memberName = JsonUtils.optString(member, "appellation");
					}
					BabyMessage babyMessage = new BabyMessage(); 
					babyMessage.setCreateTime(createTime);
					babyMessage.setText(text);
					babyMessage.setMessageId(messageId);
					babyMessage.setMemberName(memberName);
					babyMessage.setImageUrl(imageUrl);
					babyMessage.setThumbnailUrl(thumbnailUrl);
					babyMessage.setSmallThumbUrl(smallThumbUrl);
					babyMessage.setCustomSizeImageUrl(customSizeImageUrl);
					msgs.add(babyMessage);
				}

				for (MessageText date : dateGroups) {
					List<BabyMessage> msgs = messagesByDate.get(date.getText());
					// Rows step through a day's list three at a time. Example: 7 messages give i =
					// 0, 3, 6, so three rows, and the last row fills only slot 0 while slots 1 and
					// 2 stay empty. Only the row with i == 0 carries the date, which marks the
					// start of a day.
					for (int i = 0; i < msgs.size(); i = i + 3) {
						TimelineRow row = new TimelineRow();
						if (i == 0) {
							row.setDate(date.getText());
						}
						row.getMessages()[0] = msgs.get(i);
						if (i + 1 < msgs.size()) {
							row.getMessages()[1] = msgs.get(i + 1);
						}
						if (i + 2 < msgs.size()) {
							row.getMessages()[2] = msgs.get(i + 2);
						}
						rows.add(row);
					}
				}
				// Signals the handler with what code 1001 once all rows have been added.
				handler.sendEmptyMessage(1001);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
			// Runs for both empty and non-empty data arrays.
			checkNetwork(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getMessagesJson() {
		PreferenceStore pref = PreferenceStore.getInstance(this, getCurrentAccount());
		return pref.getString("msgs_json", null);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_babymsg_timeline;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be found before parseMessages runs, because it toggles emptyView.
		timelineView = (ListView) findViewById(R.id.timeline);
		emptyView = findViewById(R.id.empty);
		dateView = (TextView) findViewById(R.id.date);
		dateView.setText(FamilyPaths.dateTimeFormat.format(new Date()));
		// Parsing runs before the adapter is made and before shouldShowMask, which reads the
		// emptyView visibility that parsing sets.
		parseMessages(getMessagesJson());
		getToken(getCurrentAccount());
		adapter = new TimelineAdapter(getApplicationContext(), rows, adapterListener);
		timelineView.setAdapter(adapter);
		timelineView.setSelector(android.R.color.transparent);
		timelineView.setOnScrollListener(scrollListener);
		setTitle(R.string.lots_of_photos);
		
		if (shouldShowMask()) {
			maskView.setVisibility(View.VISIBLE);
			maskView.setOnClickListener(new HideTipClickListener(this));
			maskView.setBackgroundResource(R.drawable.guide_3);
		} else {
			maskView.setVisibility(View.GONE);
		}
	}

	// The guide mask is shown only once, and only when the timeline is empty
	private boolean shouldShowMask() {
		PreferenceStore prefs = PreferenceStore.getInstance(getApplicationContext());
		boolean show = prefs.getBoolean("shown_mask", true);
		// The flag is cleared on every call, so a first launch with a non-empty timeline uses up
		// the one chance and the mask never appears later.
		prefs.edit().putBoolean("shown_mask", false).commit();
		return show && emptyView.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * The field initializer runs at construction, before onCreate registers the listener. The
	 * listener reads adapter, which onCreate sets before registering it.
	 */
	AbsListView.OnScrollListener scrollListener = new TimelineScrollListener(this);

	@Override
	protected void onSuccess(TaskResult result, int apiCode) {
		
	}

	@Override
	protected int[] getClickIds() {
		return new int[] { R.id.empty_add };
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.empty_add:
			// Tells the caller the timeline was empty and closes this screen.
			Intent data = new Intent();
			data.putExtra("extra_is_empty", true);
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected String getReferPage() {
		return "baby_message_list";
	}
}
