/*
 * Inflates the toolbar layout into itself and wires the six action buttons to onClick, the privacy
 * button to a public/private toggle, and the record button to press-and-hold recording. onClick
 * reads each button's tag as an integer action code, toggles the voice panel for code 3 and hides
 * it for the others, then passes the code on. Recording state lives in recording, voiceFileName
 * and recordStart: startRecording sets them only when the recorder starts, and stopRecording does
 * nothing unless recording is true, so a failed press sends nothing.
 */
package com.velnorel.tubaobao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.utils.AudioRecorder;
import com.velnorel.tubaobao.utils.LoginPreferences;

/**
 * 工作微应用底部工具栏：照片(2)、语音(3)、@同事(4)、文件(5)、标签(7)、位置(9)按钮把动作码交给
 * 页面；语音按钮打开录音层，按住录音、松开后把录音交给页面；另有公开/仅自己切换。
 */
public class WorkToolbar extends LinearLayout implements View.OnClickListener {

	public interface WorkToolbarListener {
		// fileName: in the app dir's "temp"; duration: whole seconds
		void attachVoice(String fileName, String duration);

		void onToolbarAction(View view, int action);
	}

	// 公开 / 仅自己可见
	private static final int PRIVACY_PUBLIC = 0;
	private static final int PRIVACY_PRIVATE = -1;

	private WorkToolbarListener listener;
	private EditText inputEditText;
	private View voicePanel;
	private Button recordButton;
	private TextView privacyButton;
	private int privacyValue = PRIVACY_PUBLIC;
	// LoginPreferences key the privacy choice is remembered under (see initPrivacy)
	private String privacyKey;
	private AudioRecorder recorder;
	private boolean recording;
	private String voiceFileName;
	private long recordStart;

	public WorkToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.work_toolbar, this, true);
		voicePanel = findViewById(R.id.work_toolbar_voice_panel);
		recordButton = (Button) findViewById(R.id.work_toolbar_record_button);
		privacyButton = (TextView) findViewById(R.id.work_toolbar_privacy);
		int[] actionButtons = { R.id.work_toolbar_photo, R.id.work_toolbar_voice,
				R.id.work_toolbar_share, R.id.work_toolbar_file, R.id.work_toolbar_tag,
				R.id.work_toolbar_location };
		for (int id : actionButtons) {
			findViewById(id).setOnClickListener(this);
		}
		privacyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between 0 and -1 and, once initPrivacy has set a key, stores the new
				// button text under that key.
				privacyValue = privacyValue == PRIVACY_PUBLIC ? PRIVACY_PRIVATE : PRIVACY_PUBLIC;
				privacyButton.setText(privacyValue == PRIVACY_PUBLIC ? R.string.work_toolbar_public
						: R.string.work_toolbar_private);
				if (privacyKey != null) {
					new LoginPreferences(getContext()).saveValue(privacyKey, privacyButton.getText().toString());
				}
			}
		});
		recordButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true claims the whole gesture, so up or cancel reaches this listener;
				// up sends the clip, and cancel discards it.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startRecording();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					stopRecording(true);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					stopRecording(false);
				}
				return true;
			}
		});
	}

	// 正文输入框：打开录音层时先让它失去焦点，收起软键盘
	public void setInputEditText(EditText editText) {
		inputEditText = editText;
	}

	public void setOnWorkToolBarListeners(WorkToolbarListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Each button's tag must be a numeric string, or parseInt throws.
		int action = Integer.parseInt((String) v.getTag());
		if (action == 3) {
			if (voicePanel.getVisibility() == View.VISIBLE) {
				hidePopup();
			} else {
				if (inputEditText != null) {
					inputEditText.clearFocus();
				}
				voicePanel.setVisibility(View.VISIBLE);
			}
		} else {
			// Any other action hides the panel and discards an unfinished clip.
			hidePopup();
		}
		if (listener != null) {
			listener.onToolbarAction(v, action);
		}
	}

	// 正在录音（手指按在录音按钮上）
	public boolean isPopupShowing() {
		return recording;
	}

	public boolean isPopupVisible() {
		return voicePanel.getVisibility() == View.VISIBLE;
	}

	// 收起录音层；正在录的一段作废
	public void hidePopup() {
		stopRecording(false);
		voicePanel.setVisibility(View.GONE);
	}

	/**
	 * The starting privacy (0 public, -1 only me) of a post of kind+type (e.g. "fresh", 2); a change
	 * the user makes is remembered under kind+type as the button's text, which the post screen reads
	 * back the next time.
	 */
	public void initPrivacy(int value, String kind, int type) {
		privacyValue = value;
		privacyKey = kind + type;
		privacyButton.setText(value == PRIVACY_PUBLIC ? R.string.work_toolbar_public : R.string.work_toolbar_private);
	}

	public int getPrivacyValue() {
		return privacyValue;
	}

	private void startRecording() {
		// A timestamped name, so each press records to its own file.
		voiceFileName = "voice_" + System.currentTimeMillis() + ".3gp";
		recorder = new AudioRecorder();
		// On failure, recording stays false, so the matching release is ignored.
		if (!recorder.startRecord(voiceFileName)) {
			return;
		}
		recordStart = System.currentTimeMillis();
		recording = true;
		recordButton.setText(R.string.work_toolbar_release_to_send);
	}

	private void stopRecording(boolean send) {
		if (!recording) {
			return;
		}
		recorder.stopRecord();
		recording = false;
		recordButton.setText(R.string.work_toolbar_hold_to_talk);
		// Rounded to whole seconds with a floor of 1: 400 ms gives 1, and 2600 ms gives 3.
		long seconds = Math.max(1, Math.round((System.currentTimeMillis() - recordStart) / 1000.0));
		// The clip is stopped either way; only a release with a listener set reports it.
		if (send && listener != null) {
			listener.attachVoice(voiceFileName, String.valueOf(seconds));
		}
	}
}
