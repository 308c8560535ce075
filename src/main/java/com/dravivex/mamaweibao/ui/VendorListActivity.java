/*
 * Lists vendors fetched from the URL passed in the intent extra "url", under the title from the
 * extra "title". A VendorTask does the fetch and reports to a listener that hides the loading
 * view. On success with a non-empty list the listener fills the adapter; otherwise it shows the
 * no-data view, whose reload button starts the fetch again. Tapping a row opens WeibaoWebBrowser
 * with that vendor's URL as its data.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.adapter.VendorAdapter;
import com.dravivex.mamaweibao.entity.Vendor;
import com.dravivex.mamaweibao.task.VendorTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;

public class VendorListActivity extends Activity {
	private ListView mYTDListView;
	private View viewLoad;
	private View viewNodata;
	private Button btnReload;
	private GenericTask mVendorTask;
	private String url;
	private VendorAdapter mVendorAdapter;

	private TaskListener mVendorTaskLinstener = new TaskAdapter() {
		// The cast holds because this listener is attached only to VendorTask instances in
		// doRetrieveVendors.
		public void onPostExecute(GenericTask task, TaskResult result) {
			VendorTask nt = (VendorTask) task;
			if (result == TaskResult.OK) {
				viewLoad.setVisibility(View.GONE);
				int num = nt.getShopBrands().size();
				if (num > 0) {
					mVendorAdapter.refresh(nt.getShopBrands());
					// Scrolls back to the top, so a reload starts from the first vendor.
					mYTDListView.setSelection(0);
					viewNodata.setVisibility(View.GONE);
				} else {
					viewNodata.setVisibility(View.VISIBLE);
				}
			} else {
				viewLoad.setVisibility(View.GONE);
				// On failure, the task's own message text is shown to the user when the task kept
				// one; VendorTask keeps it only on success.
				if (nt.getMessage() != null) {
					Toast.makeText(VendorListActivity.this,
							nt.getMessage().getMsg(), Toast.LENGTH_LONG).show();
				}
				viewNodata.setVisibility(View.VISIBLE);
			}
		}

		public String getName() {
			return "VendorTask";
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vendor_list);
		mYTDListView = (ListView) findViewById(R.id.home_content_listview);
		viewLoad = findViewById(R.id.loading);
		viewLoad.setVisibility(View.VISIBLE);
		viewNodata = findViewById(R.id.nodata);
		TextView headerTitle = (TextView) findViewById(R.id.header_title);
		findViewById(R.id.header_btn_frist).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.header_btn_frist).setVisibility(View.VISIBLE);
		findViewById(R.id.header_btn_second).setVisibility(View.INVISIBLE);
		url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");
		headerTitle.setText(title);
		// The fetch starts before the adapter exists, so the completion callback relies on
		// mVendorAdapter being set later in this method.
		doRetrieveVendors(url);
		mVendorAdapter = new VendorAdapter(this);
		mYTDListView.setAdapter(mVendorAdapter);
		mYTDListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VendorAdapter adapter = (VendorAdapter) parent.getAdapter();
				Vendor vendor = (Vendor) adapter.getItem(position);
				Intent intent = new Intent(VendorListActivity.this,
						WeibaoWebBrowser.class);
				intent.setAction("ACTION.MMQ.BROWSER");
				// The vendor's URL string becomes the intent data, sent with a custom action
				// string.
				intent.setData(Uri.parse(vendor
						.getUrl()));
				startActivity(intent);
			}
		});
		// The reload button sits inside the no-data view, so it can be reached only after an empty
		// or failed fetch.
		btnReload = (Button) viewNodata.findViewById(R.id.btn_reoload_gps);
		btnReload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doRetrieveVendors(url);
			}
		});

	}

	private void doRetrieveVendors(String url) {
		// A new task is made only when none exists or the previous one is no longer running, so
		// taps during a fetch are ignored; a fresh object is needed because an AsyncTask can
		// execute only once.
		if (mVendorTask == null
				|| mVendorTask.getStatus() != AsyncTask.Status.RUNNING) {
			TaskParams params = new TaskParams();
			params.put("url", url);
			mVendorTask = new VendorTask(this);
			mVendorTask.setListener(mVendorTaskLinstener);
			mVendorTask.execute(params);
		}
	}

}
