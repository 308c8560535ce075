/*
 * Lets the user write a reply to a dynamic action and sends it through a DoActionTask. The action
 * and the name of the user being replied to come from the launching intent; the title shows that
 * name, and a counter shows how many of the 80 allowed characters remain. Sending checks for empty
 * text, length and network, then prefixes the content with a reply marker and the user name,
 * inserting the action's existing body before it when there is one. When the task finishes, its
 * message is shown and the screen closes.
 */
package com.dravivex.mamaweibao.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.DynamicAction;
import com.dravivex.mamaweibao.task.DoActionTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;

public class ReplyActivity extends BaseActivity implements
		View.OnClickListener{
	private EditText etComment;
	private TextView tvWordsCount,tvTitle;
	private ImageButton ibWordsCancel;
	private ImageView btnBack;
	private Button btnSend;
	private Context context;
	private Dialog confirmDialog;
	private Dialog loadingDialog;
	private DynamicAction dynamicAction;
	private String userName;
	/**
	 * Character limit measured by Utility.charCount; the counter shows num minus the count, so 85
	 * counted characters display -5 in red.
	 */
	private int num = 80;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						if (null != loadingDialog && loadingDialog.isShowing()){
							loadingDialog.dismiss();
						}
					} catch (Exception e) {
					}
					break;
				case 1:
					showToastCenter("发布失败!");
					try {
						if (null != loadingDialog && loadingDialog.isShowing()){
							loadingDialog.dismiss();
						}
					} catch (Exception e) {
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_comment);
		context = this;
		dynamicAction = (DynamicAction) getIntent().getSerializableExtra("dynamic_action");
		userName = getIntent().getStringExtra("user_name");
		findViews();
		// findViews must run first because this method restyles etComment and btnSend.
		initNightModel();
		setListener();
		setValues();
	}

	/**
	 * Chooses night or day backgrounds and colours from the stored preference; only night mode
	 * also sets the send button's text size to 15.
	 */
	private void initNightModel() {
		Resources res = getResources();
		if (Preferences.isNightModel()) {
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
			findViewById(R.id.edit_comment_layout).setBackgroundColor(res.getColor(R.color.night_bg));
			etComment.setBackgroundColor(res.getColor(R.color.night_edit_bg));
			etComment.setTextColor(res.getColor(R.color.night_title));
			btnSend.setBackgroundResource(R.drawable.selector_btn_ok_night);
			btnSend.setTextColor(getResources().getColor(R.color.white));
			btnSend.setTextSize(15);
		} else {
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
			findViewById(R.id.edit_comment_layout).setBackgroundResource(R.drawable.bg);
			etComment.setBackgroundColor(res.getColor(R.color.white));
			etComment.setTextColor(res.getColor(R.color.black));
			btnSend.setBackgroundResource(R.drawable.selector_btn_more);
			btnSend.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));
		}
	}

	private void setValues() {
		tvWordsCount.setText("" + num);
		tvTitle.setText("回复:"+userName);
	}

	private void setListener() {
		etComment.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Recomputed after each edit; a negative number turns the counter red but does not
				// stop typing, and it is the send check that refuses overlong text.
				int number = (int) (num - Utility.charCount(s.toString()));
				if (number < 0) {
					tvWordsCount.setTextColor(getResources().getColor(
							R.color.red));
				} else {
					tvWordsCount.setTextColor(getResources().getColor(
							R.color.edittext_word));
				}
				tvWordsCount.setText("" + number);
			}
		});
		ibWordsCancel.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnSend.setOnClickListener(this);
	}

	private void findViews() {
		etComment = (EditText) findViewById(R.id.et_comment);
		tvWordsCount = (TextView) findViewById(R.id.tv_words_count);
		ibWordsCancel = (ImageButton) findViewById(R.id.ib_cancel_words);
		btnBack = (ImageView) findViewById(R.id.header_btn_frist);
		btnSend = (Button) findViewById(R.id.header_btn_second);
		btnSend.setText(getString(R.string.send));
		btnBack.setVisibility(View.VISIBLE);
		btnSend.setVisibility(View.VISIBLE);
		tvTitle = (TextView) findViewById(R.id.header_title);
		findViewById(R.id.ll_synchronous).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_cancel_words:
				// The confirm dialog is offered only when there is text to clear; confirming
				// empties the field, which resets the counter through the watcher.
				if (!etComment.getText().toString().equals("")) {
					confirmDialog = Utility.createConfirmDialog(context,
							"确认清除文字?", new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									etComment.setText("");
									confirmDialog.dismiss();
								}
							});
				}
				break;
			case R.id.header_btn_frist:
				finish();
				break;
			case R.id.header_btn_second:
				String content=etComment.getText().toString();
				if(content.equals("")){
					showToastCenter("请输入文字！");
				}else if (Utility.charCount(content) > num) {
					showToastCenter("输入的文字太长!");
				} else {
					if(!Connectivity.isConnected(context)){
						showToastCenter(getString(R.string.no_network_label));
						return;
					}
					// A body that is empty or the literal string "null" counts as absent. For user
					// Ann, body hi and text ok, the sent content is 回复  @Ann:hiok; without a body
					// it is 回复  @Ann:ok.
					if(!TextUtils.isEmpty(dynamicAction.getBody())&&!"null".equals(dynamicAction.getBody())){
						doAction(dynamicAction.getUrl(),"回复  @"+userName+":"+dynamicAction.getBody()+content);
					}else {
						doAction(dynamicAction.getUrl(),"回复  @"+userName+":"+content);
					}

				}
				break;
			default:
				break;
		}

	}

	private DoActionTask doActionTask;

	private TaskListener mDoActionTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "DoActionTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// The task's message is toasted and the screen finished on every result, not only on
			// success.
			DoActionTask dat = (DoActionTask) task;
			com.dravivex.mamaweibao.entity.Message msg=dat.getMessage();
			showToastCenter( msg.getMsg());
			finish();
		}
	};

	/**
	 * 调用API发送回复
	 */
	private void doAction(String url,String content) {

		// A new task starts only when none is running, so extra taps on send while a request is in
		// flight are ignored.
		if (doActionTask == null || doActionTask.getStatus() != AsyncTask.Status.RUNNING) {
			TaskParams param = new TaskParams();
			param.put("action_type", "reply");
			param.put("url", url);
			param.put("content", content);
			doActionTask = new DoActionTask(context);
			doActionTask.setListener(mDoActionTaskListener);
			doActionTask.execute(param);
		}

	}
}
