/*
 * Collects an applicant's details for a trial product and submits the application. onCreate reads
 * the product from the intent and prefills the form from a locally stored UserInfo, if one exists.
 * Header and form clicks all go to onClick. The commit button runs doApplay, which validates the
 * form, can save it locally, and starts applyProduct on a worker thread. The worker reports back
 * through handler with what 0 for success and 1 for failure. On success the handler may share to
 * Weibo, then returns hasApply=true to the caller and finishes.
 */
package com.dravivex.mamaweibao.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.Product;
import com.dravivex.mamaweibao.entity.UserInfo;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.util.Utility;

import java.util.Calendar;

import org.json.JSONObject;

public class ApplyActivity extends BaseActivity implements View.OnClickListener{
	private Context context;
	private Button btnCommit;
	private ImageView ivGender, ivSaveInfo,ivShareInfo;
	private TextView tvBirthday;
	private EditText etName, etAddress, etTel;
	private Dialog loadingDialog;
	private Product product;
	/**
	 * Baby gender code, either 1 or 2. Only initValues and the gender tap change it, and a stored
	 * gender outside 1 and 2 leaves it at 1.
	 */
	private int gender = 1;
	/**
	 * Both flags start true and are flipped by their image toggles in onClick. saveInfo is read in
	 * doApplay and shareInfo in the success branch of the handler.
	 */
	private boolean saveInfo = true;
	private boolean shareInfo = true;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply);
		this.context = this;
		// The product extra is used later for the product id, the share link and the share image.
		product = (Product)getIntent().getSerializableExtra("product");
		initTitle();
		findViews();
		// The form is prefilled only when the object stored under "userinfo" is a UserInfo.
		// doApplay writes that same key, so the last saved entry comes back on the next visit.
		Object uinfo = Utility.loadObj("userinfo", context);
		if(uinfo!=null && uinfo instanceof UserInfo){
			initValues((UserInfo) uinfo);
		}
	}
	
	private void findViews(){
		loadingDialog = Utility.createLoadingDialog(context, "提交中..");
		ivGender = (ImageView) findViewById(R.id.iv_gender);
		ivSaveInfo = (ImageView) findViewById(R.id.iv_save_info);
		ivShareInfo = (ImageView) findViewById(R.id.iv_do_share);
		tvBirthday = (TextView) findViewById(R.id.tv_birthday);
		etName = (EditText) findViewById(R.id.et_name);
		etAddress = (EditText) findViewById(R.id.et_address);
		etTel= (EditText) findViewById(R.id.et_tel);
		ivGender.setOnClickListener(this);
		tvBirthday.setOnClickListener(this);
		ivShareInfo.setOnClickListener(this);
		ivSaveInfo.setOnClickListener(this);
		TextView tvShareTip = (TextView) findViewById(R.id.tv_share_tip);
		// The share option is offered only for the Sina or Tencent SNS types. Otherwise it is
		// hidden, and the handler's visibility check then skips sharing.
		if("Sina".equals(Preferences.getSnsType())){
			tvShareTip.setText("分享新品试用信息到新浪微博");
		}else if("Tencent".equals(Preferences.getSnsType())){
			tvShareTip.setText("分享新品试用信息到腾讯微博");
		}else{
			tvShareTip.setVisibility(View.GONE);
			ivShareInfo.setVisibility(View.GONE);
		}
	}
	
	private void initTitle(){
		ImageView btnBack = (ImageView) findViewById(R.id.header_btn_frist);
		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);
		TextView vTitle = (TextView) findViewById(R.id.header_title);
		vTitle.setText(R.string.apply);
		btnCommit = (Button) findViewById(R.id.header_btn_second);
		btnCommit.setOnClickListener(this);
		btnCommit.setText(R.string.edit);
		btnCommit.setVisibility(View.VISIBLE);
		btnCommit.setText("提交");
	}
	
	private void initValues(UserInfo uinfo){
		etName.setText(uinfo.getUserName());
		etAddress.setText(uinfo.getAddress());
		etTel.setText(uinfo.getTel());
		tvBirthday.setText(uinfo.getBirthday());
		if(uinfo.getGender()==1){
			ivGender.setImageResource(R.drawable.rb_boy);
			gender = 1;
		}else if(uinfo.getGender()==2){
			ivGender.setImageResource(R.drawable.rb_girl);
			gender = 2;
		}
		
	}
	
	
	/**
	 * Checks run in order: all fields present, then phone format. Each failure shows a toast and
	 * sends nothing. When saveInfo is set, the info is saved before the request, so it is kept
	 * even if submission fails.
	 */
	private void doApplay(){
		UserInfo uinfo = new UserInfo();
		uinfo.setUserName(etName.getText().toString());
		uinfo.setAddress(etAddress.getText().toString());
		uinfo.setTel(etTel.getText().toString());
		uinfo.setBirthday(tvBirthday.getText().toString());
		uinfo.setGender(gender);
		if(!uinfo.checkUserInfo()){
			showToastCenter("请填写完整用户信息!");
			return ;
		}else if(!Utility.isPhoneNumberValid(uinfo.getTel())){
			showToastCenter("手机号码格式不正确!");
			return ;
		}
		if(this.saveInfo){
			Utility.saveObj(uinfo, "userinfo", context);
		}
		applyProduct(uinfo);
	}
	
	private void applyProduct(final UserInfo uinfo){
		loadingDialog.show();
		(new Thread(new Runnable() {
			public void run() {
				HttpRequestHelper helper = HttpRequestHelper.getInstance(context);
				try {
					JSONObject obj = new JSONObject();
					obj.put("name", helper.encode(uinfo.getUserName()));
					obj.put("address", helper.encode(uinfo.getAddress()));
					obj.put("tel", uinfo.getTel());
					obj.put("baby_gender", uinfo.getGender());
					obj.put("baby_birth_date", uinfo.getBirthday());
					obj.put("product_id", product.getId());
					obj.put("keys", Preferences.getKeys());
					obj.put("account_name", helper.encode(Preferences.getSnsUserName()));
					obj.put("account_id", Preferences.getAccountId());
					obj.put("account_type", Preferences.getAccountType());
					Message result = helper.applyTrialProduct(obj.toString());
					// A server rejection and any thrown exception, including JSON or network
					// errors, both send what 1, so the user sees the same failure toast.
					if(result.isResult()){
						handler.sendEmptyMessage(0);
					}else{
						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
				
			}
		})).start();
		
	}

	// what 0: apply succeeded, otherwise failed
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		// Runs on the main thread, so the dialog and toasts can be touched here. The dialog is
		// dismissed first for either outcome.
		public void handleMessage(android.os.Message msg) {
			loadingDialog.dismiss();
			if(msg.what==0){
				showToastCenter("提交成功！");
				// Sharing needs the user's toggle still on and the option visible, which means the
				// SNS type was Sina or Tencent when the views were set up.
				if(shareInfo && ivShareInfo.getVisibility()!=View.GONE){
					if("Sina".equals(Preferences.getSnsType())){
						ShareUtil.shareToWeibo("我参加了@妈妈圈微报 免费新品试用，快来一起申请吧!"+product.getShareLink(), product.getImageUrl(), "SinaWeibo",null);
					}else if("Tencent".equals(Preferences.getSnsType())){
						ShareUtil.shareToWeibo("我参加了@妈妈圈微报 免费新品试用，快来一起申请吧!"+product.getShareLink(), product.getImageUrl(), "TencentWeibo",null);
					}
				}
				// The caller receives RESULT_OK with hasApply=true only after a successful
				// submission. Back and failure leave the result unset.
				Intent intent = new Intent();
				intent.putExtra("hasApply", true);
				setResult(RESULT_OK, intent);
				finish();
			}else{
				showToastCenter("提交失败！");
			}
			};
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_gender:
			// Tapping alternates the code between 1 and 2 and swaps the icon to match.
			if(gender==1){
				gender = 2;
				ivGender.setImageResource(R.drawable.rb_girl);
			}else if(gender==2){
				gender = 1;
				ivGender.setImageResource(R.drawable.rb_boy);
			}
			break;
		case R.id.tv_birthday:
			// The picker opens at today's date, not at the birthday already shown.
			final Calendar c = Calendar.getInstance();
			new DatePickerDialog(this, dateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.iv_save_info:
			if(saveInfo){
				saveInfo = false;
				ivSaveInfo.setImageResource(R.drawable.rb_no);
			}else{
				saveInfo = true;
				ivSaveInfo.setImageResource(R.drawable.rb_yes);
			}
			break;
		case R.id.iv_do_share:
			if(shareInfo){
				shareInfo = false;
				ivShareInfo.setImageResource(R.drawable.rb_no);
			}else{
				shareInfo = true;
				ivShareInfo.setImageResource(R.drawable.rb_yes);
			}
			break;
		case R.id.header_btn_frist:
			finish();
			break;
		case R.id.header_btn_second:
			doApplay();
			break;

		default:
			break;
		}
		
	}
	
	DatePickerDialog.OnDateSetListener dateListener =  new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months are zero-based, hence the +1. No zero padding is added, so month
			// index 2 and day 5 give "-3-5" after the year.
			tvBirthday.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
		}
	};
}
