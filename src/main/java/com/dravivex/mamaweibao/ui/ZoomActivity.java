/*
 * Full-screen pinch-zoom viewer for one picture, given as a network URL or a content URI in the
 * launching intent. onCreate starts GetPicTask, which loads the bitmap off the main thread into
 * mBitmap while a loading dialog shows its progress. On success the task listener sets the layout
 * and wires ImageZoomView, DynamicZoomControl and ZoomListener to one shared zoom state. An
 * optional save button starts a separate thread that writes the original bytes to a photo folder
 * and reports progress through MyHandler. The touch listener and zoom-state observers are released
 * on back, on the finish broadcast, or in onDestroy.
 */
package com.dravivex.mamaweibao.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravivex.imgcache.ImageManager;
import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.widget.zoom.DynamicZoomControl;
import com.dravivex.widget.zoom.ImageZoomView;
import com.dravivex.widget.zoom.ZoomListener;
import com.weibo.sdk.android.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ZoomActivity extends BaseActivity {
	
	private static final String TAG = "ZoomActivity";
	private ZoomListener mPinchZoomListener;
	private DynamicZoomControl mZoomControl;
	private ImageZoomView mZoomView;
	private Bitmap mBitmap;
	private GenericTask getPicGenericTask;
	private String photo_url; //原图/大图
	private Button btnBack;
	private Button btnSave;
	public Dialog dialogGetPic;
	private TextView progressTxt;
	private ProgressBar pBar;
	
	private ProgressDialog progressDialog;
	/**
	 * Byte counters written by background threads and read by the handlers to compute percentages:
	 * fileSize and downLoadFileSize for saving, imageSize and downLoadImageSize for the viewer
	 * load.
	 */
	private int downLoadFileSize;
	private int fileSize;
	private int downLoadImageSize;
	private int imageSize;
	
	/**
	 * Visibility given to the save button once the layout exists, chosen in onCreate from the Flag
	 * extra.
	 */
	private int isGone;
	
    Thread downloadThread;
    private Handler handler;//更新UI
    /**
     * Built with the activity on the main thread, so progress posted from the task thread runs on
     * the UI. What 0 is a cache hit and fills the bar; what 1 recomputes the percent, e.g. 2048 of
     * 8192 bytes gives 25 and shows 25.0%.
     */
    private Handler pbHandler = new Handler() { // use for progress bar
		float size;
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressTxt.setText("100%");
				pBar.setProgress(100);
				break;
			case 1:
				size = downLoadImageSize * 100 / imageSize;
				progressTxt.setText(size + "%");
				pBar.setProgress((int)size);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Name and extension parsed from the save URL, and the saved file's path reported in the
	 * success toast.
	 */
	private String fileEx = "";
	private String fileNa = "";
	private String currentFilePath="";
	private String currentTempFilePath="";
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Installs the app's handler for uncaught exceptions on every thread, passing this
        // activity as context.
        Thread.setDefaultUncaughtExceptionHandler(new com.dravivex.util.UncaughtExceptionHandler(this));
        // Lets another component close this viewer by broadcasting ACTION_ZOOM_FINISH;
        // unregistered in onDestroy.
        registerReceiver(mReceiver, new IntentFilter("ACTION_ZOOM_FINISH"));
        
        Intent intent = this.getIntent();
        
        getPicGenericTask = new GetPicTask();
		getPicGenericTask.setListener(mTaskListener);
		// Gets pic_url or pic_uri below, with PhotoUrl taking precedence; with neither extra it
		// stays empty, the task returns FAILED and the activity closes with a toast.
		TaskParams taskParams = new TaskParams();
        
        //加载原图/大图
		if (intent.getStringExtra("PhotoUrl") != null) {
			photo_url = intent.getStringExtra("PhotoUrl");
			showDialogGetPic(true, getString(R.string.wait_update));
			
			taskParams.put("pic_url", photo_url);
		} else if (intent.getStringExtra("PhotoUri") != null) {
			photo_url = intent.getStringExtra("PhotoUri");
			showDialogGetPic(true, getString(R.string.picture_loading));
			
			taskParams.put("pic_uri", photo_url);
		}
		//不显示下载图片按钮
		if (intent.getStringExtra("Flag") == null) {
			isGone = View.VISIBLE;
		} else {
			isGone = View.GONE;
		}
        
		// No content view exists until the task finishes, since the listener sets the layout only
		// after the bitmap is ready.
		getPicGenericTask.execute(new TaskParams[] { taskParams });
    }
    
    private TaskListener mTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "getPicGenericTask";
		}
		
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// The layout is set only here, so mZoomView and mZoomControl stay null while loading
			// and until success; onDestroy, onKeyDown and the receiver check for that.
			if (result == TaskResult.OK) {
				setContentView(R.layout.zoom);
				
				mZoomControl = new DynamicZoomControl();
				mPinchZoomListener = new ZoomListener(getApplicationContext());
				mPinchZoomListener.setZoomControl(mZoomControl);
				mZoomView = (ImageZoomView) findViewById(R.id.zoomview);
				// View and control share one ZoomState: the touch listener changes it through the
				// control and the view observes it to redraw.
				mZoomView.setZoomState(mZoomControl.getZoomState());
				mZoomView.setImage(mBitmap);
				mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
				resetZoomState();
				mZoomView.setOnTouchListener(mPinchZoomListener);
				
				btnBack = (Button) findViewById(R.id.btn_back_zoom);
				btnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Detaching the listener and observers before finishing stops further zoom
						// updates from reaching the closing view.
						mZoomView.setOnTouchListener(null);
						mZoomControl.getZoomState().deleteObservers();
						ZoomActivity.this.finish();
					}
				});
				
				btnSave = (Button) findViewById(R.id.btn_save_zoom);
				btnSave.setVisibility(isGone);
				btnSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							try {
								// The dialog must exist before the thread starts, because the
								// download thread sets its progress and cancels it.
								showWaitDialog();
								downloadTheFile(photo_url);
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
							}
					}
				});
				
				showDialogGetPic(false, null);
			} else {
				showDialogGetPic(false, null);
				showToast(getString(R.string.download_failed));
				finish();
			}
		}
	};
    
    /**
     * Cache first: the file name is the image manager's MD5 of the URL, under the cache folder or
     * bare when no storage path is returned; a hit is decoded directly and the bar jumps to 100. A
     * miss streams the body in 512-byte chunks into memory, posting progress after each, decodes
     * it and stores it in the image manager keyed by the URL. The result goes through resizeBitmap
     * at its own width and height. Runs on the task thread.
     */
    private Bitmap fetchPhotoBitmap(String photo_url) throws WeiboException {
		InputStream is = null;
		Bitmap bm = null;
		this.photo_url = photo_url;
		
		ImageManager im = ImageManager.getInstanceOfImageManager(this.getApplicationContext());
		String prefix = DirUtil.getStoragePath("/dravivex/mmq/cache/");
		String imagePath;
		if (prefix != null) {
			imagePath = prefix + im.getMd5(photo_url);
		} else {
			imagePath = im.getMd5(photo_url);
		}
		
		// 判断本地是否已经存在
		File mFile = new File(imagePath);
		if (mFile.exists()) {
			bm = BitmapFactory.decodeFile(imagePath);
			pbHandler.obtainMessage(0).sendToTarget();
		} else {
			// Exceptions are printed and swallowed, so a failed download leaves bm null and
			// GetPicTask reports FAILED.
			try {
				URL url = new URL(photo_url);
				URLConnection connection = url.openConnection();
				connection.connect();
				is = connection.getInputStream();
				imageSize = connection.getContentLength();
				downLoadImageSize = 0;
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int numread = 0;
				while ((numread = is.read(buffer)) > 0) {
					baos.write(buffer, 0, numread);
					downLoadImageSize += numread;
					pbHandler.obtainMessage(1).sendToTarget();
				}
				byte[] buff = baos.toByteArray();
				if (buff != null) {
					try {
						bm = BitmapFactory.decodeByteArray(buff, 0, buff.length);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						if (is != null) {
							is.close();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 本地缓存（key-value方式），key-原图/大图地址
			if (bm != null) {
				im.put(photo_url, bm, 100);
			}
		}
		bm = (bm != null) ? ImageManager.getInstanceOfImageManager(this).resizeBitmap(bm, bm.getWidth(), bm.getHeight()) : null;
		return bm;
	}
    
    @Override
    public void onPause() {
    	super.onPause();
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
    	if (mZoomView != null) {
    		mZoomView.setOnTouchListener(null);
    	}
    	if (mZoomControl != null) {
    		mZoomControl.getZoomState().deleteObservers();
    	}
    	// Pairs with registerReceiver in onCreate.
    	unregisterReceiver(mReceiver);
	}
    
    /**
     * Centers the pan at 0.5, 0.5 with zoom 1, then notifies observers so the view redraws in the
     * starting state.
     */
    private void resetZoomState() {
        mZoomControl.getZoomState().setPanX(0.5f);
        mZoomControl.getZoomState().setPanY(0.5f);
        mZoomControl.getZoomState().setZoom(1f);
        mZoomControl.getZoomState().notifyObservers();
    }
    
    /**
     * Loads the bitmap into mBitmap on the background thread, where the listener reads it on
     * completion; any exception or null bitmap yields FAILED.
     */
    class GetPicTask extends GenericTask {

    	@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskResult result = TaskResult.FAILED;
    		try {
    			String url = params[0].getString("pic_url");
    			String uri = params[0].getString("pic_uri");
    			if (url != null) {
    				mBitmap = fetchPhotoBitmap(url);
    				result = (mBitmap != null) ? TaskResult.OK : TaskResult.FAILED; 
    			} else if (uri != null) {
    				// Content URIs are decoded through the media store, with no cache and no
    				// progress updates.
    				mBitmap = MediaStore.Images.Media.getBitmap(ZoomActivity.this.getContentResolver(), Uri.parse(uri));
    				result = (mBitmap != null) ? TaskResult.OK : TaskResult.FAILED;
    			} 
    		} catch (Exception e) {
    			Log.e(TAG, e.getMessage(), e);
    			result = TaskResult.FAILED;
    		}
    		return result;
		}
    }
    
    private void showToast(String msg) {
    	showToastCenter(msg);
	}
    
    /**
     * Same release steps as the back button, triggered by the finish broadcast registered in
     * onCreate.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_ZOOM_FINISH".equalsIgnoreCase(intent.getAction())) {
                if (mZoomView != null) {
                    mZoomView.setOnTouchListener(null);
                }
                if (mZoomControl != null) {
                    mZoomControl.getZoomState().deleteObservers();
                }
                ZoomActivity.this.finish();
            }
        }
    };
    
    /**
     * Horizontal progress dialog for saving; its maximum is set to 100 when the save thread sends
     * code 0.
     */
    public void showWaitDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait_update));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.incrementProgressBy(1);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
    
	/**
	 * Takes the text after the last slash and before the last dot as name, and after the last dot
	 * as extension: .../a/pic.JPG gives pic and jpg. With no dot, or a dot before the last slash,
	 * substring throws and the current time plus jpg are used instead. A new save thread starts
	 * only when none is alive.
	 */
	private void downloadTheFile(String strPath) {
		// Created here on the main thread, so the save thread's codes are handled on the UI.
		handler =new MyHandler();
		
		try{
			fileEx =strPath.substring(strPath.lastIndexOf(".") + 1, strPath.length()).toLowerCase();
			fileNa =strPath.substring(strPath.lastIndexOf("/") + 1, strPath.lastIndexOf("."));
		}catch(Exception e){
			fileNa = "" + System.currentTimeMillis();
			fileEx = "jpg";
		}
		
		try {
			currentFilePath = strPath;
			if (downloadThread == null || !downloadThread.isAlive()) {
				downloadThread=new Thread(){
					 public void run() {
						 try {
							doDownloadTheFile(strPath);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
							
							progressDialog.cancel();
							sendMsg(-1);
						}
					 }
				};
				downloadThread.start();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			sendMsg(-1);
		}

	}    
	
	/**
	 * Turns the save thread's codes into UI: -1 failure toast; 0 sets the maximum to 100 and falls
	 * through to 1, which shows percent of fileSize, e.g. 1536 of 3072 bytes gives 50; 2 success
	 * toast with the saved path; 3 already-exists toast.
	 */
	class MyHandler extends Handler{
		int size;
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case -1:
				showToast(getString(R.string.update_failed));
				break;
			case 0: //init, then falls through to update progress
				progressDialog.setMax(100);
			case 1:
				size = downLoadFileSize * 100 / fileSize;
				progressDialog.setProgress(size);
				break;
			case 2:
				showToast(getString(R.string.download_success) + currentTempFilePath);
				break;
			case 3:
				showToast(getString(R.string.has_exists));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	
    /**
     * Non-network URLs are only logged. Otherwise the file is saved as name.extension in the photo
     * folder unless it already exists, in which case code 3 is sent without downloading. On a read
     * error the partial file is closed and deleted and the exception rethrown to the thread, which
     * cancels the dialog and sends -1.
     */
    private void doDownloadTheFile(String strPath) throws Exception {
		if (!URLUtil.isNetworkUrl(strPath)) {
			Log.i(TAG, "getDataSource() It's a wrong URL!");
		} else {
			
			URL myURL = new URL(strPath);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			fileSize = conn.getContentLength();
			
			if (is == null) {
				throw new RuntimeException("stream is null");
			}
			String prefix=DirUtil.getStoragePath("/dravivex/mmq/photo/");
			if(prefix!=null){
				File myTempFile=new File(prefix+fileNa+'.'+fileEx);
				currentTempFilePath = myTempFile.getAbsolutePath();
				if (!myTempFile.exists()) {
					FileOutputStream fos = new FileOutputStream(myTempFile);
					byte buf[] = new byte[512];
					downLoadFileSize = 0;
					sendMsg(0);
					try {
						do {
							int numread = is.read(buf);
							if (numread <= 0) {
								break;
							}
							fos.write(buf, 0, numread);
							downLoadFileSize += numread;
							sendMsg(1);
						} while (true);
					} catch (Exception e) {
						fos.close();
						myTempFile.delete();
						throw e;
					}
					Log.i(TAG, "getDataSource() Download  ok...");
					
					progressDialog.cancel();
					progressDialog.dismiss();
					sendMsg(2);
					try {
						is.close();
					} catch (Exception ex) {
						Log.e(TAG, "getDataSource() error: " + ex.getMessage(), ex);
					}
				}else{
					progressDialog.cancel();
					progressDialog.dismiss();
					sendMsg(3);
				}
			}

		}
	}    
	

	/**
	 * Back releases the zoom listener and observers and the loading dialog, then finishes; other
	 * keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (mZoomView != null) {
	    		mZoomView.setOnTouchListener(null);
	    	}
			if (mZoomControl != null) {
				mZoomControl.getZoomState().deleteObservers();
			}
			if (dialogGetPic != null && !isFinishing()) {
				dialogGetPic.dismiss();
			}
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Posts a code to MyHandler; downloadTheFile must have created handler before any call.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	
	/**
	 * Shows or hides the loading dialog. One AlertDialog is reused, but each show inflates a fresh
	 * progress layout and repoints progressTxt and pBar at it, so pbHandler updates the visible
	 * copy; a given message replaces the title. Back pressed in the dialog closes the whole
	 * activity, and show or dismiss is skipped once the activity is finishing.
	 */
	private void showDialogGetPic(boolean isShow, String message) {
		if (isShow) {
			if (dialogGetPic == null) {
				dialogGetPic = new AlertDialog.Builder(this).create();
				dialogGetPic.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (KeyEvent.KEYCODE_BACK == keyCode) {
							if (dialogGetPic != null && !isFinishing()) {
								dialogGetPic.dismiss();
							}
							finish();
						}
						return false;
					}
				});
			} else {
				if (!isFinishing()) {
					dialogGetPic.dismiss();
				}
			}
			
			if (!isFinishing()) {
				dialogGetPic.show();
				LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_pb, null);
				progressTxt = (TextView) layout.findViewById(R.id.progress_txt);
				pBar = (ProgressBar) layout.findViewById(R.id.pBar);
				if (message != null) {
					TextView textView = (TextView) layout.findViewById(R.id.hold_title);
					textView.setText(message);
				}
				dialogGetPic.getWindow().setContentView(layout);
			}
		} else {
			if (dialogGetPic != null && !isFinishing()) {
				dialogGetPic.dismiss();
			}
		}
	}
}
