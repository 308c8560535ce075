/*
 * Shows the user's stored profile (name, address, phone, birthday, gender), loaded from local
 * storage under the key "userinfo", and switches the screen between read-only text views and
 * editable fields using the header's second button. Finishing an edit builds a new UserInfo from
 * the edit fields, the birthday text and the current gender. It then saves that object under the
 * same key, shows it again and posts it to the server on a background thread. The isEdit flag
 * decides what the header button does, and the gender image and birthday respond to taps only
 * while it is true.
 */
package com.dravivex.mamaweibao.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.UserInfo;
import com.dravivex.util.Utility;

import java.util.Calendar;

/**
 * 用户信息界面
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Each text view shares the screen with the matching edit field below, and only one of each
	 * pair is visible at a time; the birthday has no edit field.
	 */
	private TextView tvName, tvAddress, tvTel, tvBirthday;
	private EditText etName, etAddress, etTel;
	private Button btnEdit;
	private ImageView ivGender;
	/**
	 * Set by showEditView and cleared by showInfoView.
	 */
	private boolean isEdit = false;
	private Context context;

	private UserInfo userInfo;
	/**
	 * 1 shows the boy image and 2 the girl image; the default of 1 stays when the stored gender is
	 * neither value.
	 */
	private int gender = 1;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		};
	};

	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker datePicker, int year, int month,
				int dayOfMonth) {
			// DatePicker months are zero-based, so a picked month index of 2 is written as "3";
			// parts are not zero-padded.
			tvBirthday.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		context = this;
		initTitle();

		findViews();

		// Runs after findViews because initValues writes into those views; with no stored object,
		// or one of another type, the layout defaults stay.
		Object obj = Utility.loadObj("userinfo", context);
		if (obj != null && obj instanceof UserInfo) {
			UserInfo userInfo = (UserInfo) obj;
			initValues(userInfo);
		}
	}

	private void findViews() {
		tvName = (TextView) findViewById(R.id.tv_name);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvTel = (TextView) findViewById(R.id.tv_tel);
		ivGender = (ImageView) findViewById(R.id.iv_gender);
		tvBirthday = (TextView) findViewById(R.id.tv_birthday);

		etName = (EditText) findViewById(R.id.et_name);
		etAddress = (EditText) findViewById(R.id.et_address);
		etTel = (EditText) findViewById(R.id.et_tel);

		ivGender.setOnClickListener(this);
		tvBirthday.setOnClickListener(this);
	}

	private void initTitle() {
		ImageView btnBack = (ImageView) findViewById(R.id.header_btn_frist);
		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);
		TextView headerTitle = (TextView) findViewById(R.id.header_title);
		headerTitle.setText(R.string.user_info);
		btnEdit = (Button) findViewById(R.id.header_btn_second);
		btnEdit.setOnClickListener(this);
		btnEdit.setText(R.string.edit);
		btnEdit.setVisibility(View.VISIBLE);
	}

	private void initValues(UserInfo userInfo) {
		tvName.setText(userInfo.getUserName());
		tvAddress.setText(userInfo.getAddress());
		tvTel.setText(userInfo.getTel());
		tvBirthday.setText(userInfo.getBirthday());
		if (userInfo.getGender() == 1) {
			ivGender.setImageResource(R.drawable.rb_boy);
			gender = 1;
		} else if (userInfo.getGender() == 2) {
			ivGender.setImageResource(R.drawable.rb_girl);
			gender = 2;
		}
	}

	private void showEditView() {
		isEdit = true;
		btnEdit.setText("完成");
		etName.setVisibility(View.VISIBLE);
		etAddress.setVisibility(View.VISIBLE);
		etTel.setVisibility(View.VISIBLE);
		// Edit fields start from the displayed text, so fields the user leaves alone keep their
		// values when saved.
		etName.setText(tvName.getText());
		etAddress.setText(tvAddress.getText());
		etTel.setText(tvTel.getText());
		tvName.setVisibility(View.GONE);
		tvAddress.setVisibility(View.GONE);
		tvTel.setVisibility(View.GONE);
	}

	/**
	 * The birthday view stays visible in both modes, because it is edited through the date picker
	 * instead.
	 */
	private void showInfoView(UserInfo userInfo) {
		isEdit = false;
		btnEdit.setText("编辑");
		etName.setVisibility(View.GONE);
		etAddress.setVisibility(View.GONE);
		etTel.setVisibility(View.GONE);
		tvName.setVisibility(View.VISIBLE);
		tvAddress.setVisibility(View.VISIBLE);
		tvTel.setVisibility(View.VISIBLE);
		tvName.setText(userInfo.getUserName());
		tvAddress.setText(userInfo.getAddress());
		tvTel.setText(userInfo.getTel());
		tvBirthday.setText(userInfo.getBirthday());

	}

	/**
	 * The request runs off the main thread; a successful result sends empty message 0, and
	 * exceptions are only printed, after the local save has already happened.
	 */
	private void postUserInfo(final UserInfo userInfo) {

		new Thread(new Runnable() {
			public void run() {
				HttpRequestHelper helper = HttpRequestHelper
						.getInstance(context);
				try {
					com.dravivex.mamaweibao.entity.Message msg = helper
							.postPersonInfo(userInfo);
					if (msg.isResult()) {
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_frist:
			finish();
			break;
		case R.id.header_btn_second:
			if (isEdit) {
				// The record is saved and shown before the post, so the screen and local copy
				// reflect the edit whatever the server returns.
				UserInfo userInfo = new UserInfo();
				userInfo.setUserName(etName.getText().toString());
				userInfo.setAddress(etAddress.getText().toString());
				userInfo.setTel(etTel.getText().toString());
				userInfo.setBirthday(tvBirthday.getText().toString());
				userInfo.setGender(gender);
				Utility.saveObj(userInfo, "userinfo", context);
				showInfoView(userInfo);
				postUserInfo(userInfo);

			} else {
				showEditView();
			}
			break;
		case R.id.iv_gender:
			if (isEdit) {
				// Tapping flips 1 to 2 and 2 to 1, changing the image to match.
				if (gender == 1) {
					gender = 2;
					ivGender.setImageResource(R.drawable.rb_girl);
				} else if (gender == 2) {
					gender = 1;
					ivGender.setImageResource(R.drawable.rb_boy);
				}
			}
			break;
		case R.id.tv_birthday:
			if (isEdit) {
				// The picker opens at today's date, not at the birthday currently shown.
				Calendar calendar = Calendar.getInstance();
				new DatePickerDialog(this, dateListener,
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)).show();

			}
			break;
		default:
			break;
		}

	}
}
