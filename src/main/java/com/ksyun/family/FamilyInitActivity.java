/*
 * Screen that collects the baby's name, gender and the parent's role and submits the family setup;
 * when the ringer is in normal mode it also prepares a raw sound resource at low volume. Clicking
 * next sends initFamily, handled as request 90120. On success the typed name is saved as the
 * family name and InviteMemberActivity is started with the role for request 1001. When that screen
 * returns RESULT_OK, this screen passes RESULT_OK on and finishes.
 */
package com.ksyun.family;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ksyun.family.transfer.TaskResult;

public class FamilyInitActivity extends ActionReceiverActivity implements
		View.OnClickListener {

	private EditText babyNameInput;

	private RadioGroup roleGroup;

	private RadioGroup genderGroup;

	/**
	 * Starts at 1 and is sent through String.valueOf, so the default goes out as "1".
	 */
	int gender = 1;

	/**
	 * Starts as MATHER; any value other than FATHER sends the mother string as roleName, and the
	 * value itself is handed to InviteMemberActivity in extra_role.
	 */
	ParentRole role = ParentRole.MATHER;

	private final MediaPlayer.OnCompletionListener completionListener = new RewindOnCompletionListener(this);

	private MediaPlayer player;

	private boolean resumed;

	private boolean ringerNormal;

	@Override
	protected void onResume() {
		super.onResume();
		AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Recomputed on every resume, so silent or vibrate mode sets it false and preparePlayer
		// then builds no player.
		ringerNormal = true;
		if (manager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
			ringerNormal = false;

		preparePlayer();

		resumed = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player built by preparePlayer and clears the field.
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void preparePlayer() {
		// Builds the player at most once while the field is non-null, so later resumes reuse it;
		// any exception sets player back to null, and the next resume in normal ringer mode tries
		// again.
		if (ringerNormal && player == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnCompletionListener(completionListener);
			AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.girl);
			try {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				player.setVolume(0.1f, 0.1f);
				player.prepare();
			} catch (Exception e) {
				player = null;
			}
		}
	}

	@Override
	protected void handleFailure(TaskResult result, int requestCode) {
		super.handleFailure(result, requestCode);
		switch (requestCode) {
		// Only the init request reports a failure event; other request codes get just the base
		// class handling.
		case 90120:
			reportEvent(getCurrentAccount(), "init_family", "fail");
			break;
		default:
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_family_init;
	}

	@Override
	protected void onSuccess(TaskResult result, int requestCode) {
		dismissProgressDialog();

		switch (requestCode) {
		case 90120:
			// The name is read again from the input at success time, so the stored family name is
			// whatever the field holds when the reply arrives.
			accountStore.setFamilyName(babyNameInput.getText().toString());

			Intent baby = new Intent(FamilyInitActivity.this, InviteMemberActivity.class);
			baby.putExtra("extra_role", role);
			startActivityForResult(baby, 1001);
			reportEvent(getCurrentAccount(), "init_family", "success");
			break;
		}
	}

	@Override
	protected int[] getClickIds() {
		return new int[] { R.id.next };
	}

	@Override
	protected String getReferPage() {
		return "init_family";
	}

	@Override
	String getExitAction() {
		return "com.ksyun.family.ACTION_DEFAULT_EXIT";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// RESULT_OK from the invite screen closes this screen too and passes RESULT_OK up to
			// whoever started it.
			case 1001:
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			showProgressDialog();
			String babyName = babyNameInput.getText().toString();
			// The progress dialog is already showing at this point, so an empty name has to
			// dismiss it before the toast and return.
			if (TextUtils.isEmpty(babyName)) {
				dismissProgressDialog();

				showToast(R.string.msg_input_baby_name);
				return;
			}

			String roleName = (role == ParentRole.FATHER) ? getString(R.string.father) : getString(R.string.mother);

			String account = getCurrentAccount();

			String token = getToken(account);

			String familyId = getFamilyId(account);

			familyApi.initFamily(getApplicationContext(),
					getHandler(), token, babyName, String.valueOf(gender), familyId, roleName);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		roleGroup = (RadioGroup) findViewById(R.id.role);
		roleGroup.setOnCheckedChangeListener(new ParentCheckListener(FamilyInitActivity.this));

		genderGroup = (RadioGroup) findViewById(R.id.gender);
		genderGroup.setOnCheckedChangeListener(new GenderCheckListener(FamilyInitActivity.this));

		babyNameInput = (EditText) findViewById(R.id.baby);

		setTitle(R.string.baby_info);
	}
}
