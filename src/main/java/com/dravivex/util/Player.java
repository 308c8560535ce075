/*
 * Embeds a video player in an activity's layout: it binds the activity's views by id, wires touch,
 * click and seek listeners, and creates the MediaPlayer in playVideo, which the middle button
 * calls when none exists. One Handler runs two loops: message 60 refreshes the clock each minute,
 * and message 0 ticks each second to update the time labels, progress bar, spinner and auto-hiding
 * menu. seekPos and prePos are shared by seekTo, the seek-complete listener and that tick. Full
 * screen hides ArticleActivity's static views and forces landscape. releaseMediaPlayer, also
 * reached through stop, cancels both loops, frees the player and unregisters the battery receiver
 * taken in the constructor.
 */
package com.dravivex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.entity.Video;
import com.dravivex.mamaweibao.ui.ArticleActivity;
import com.dravivex.widget.VerticalSeekBar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One instance is the MediaPlayer's prepared, completion, buffering and size listener, the surface
 * callback and the click listener for the play, full-screen, back and middle buttons, so every
 * event works on the same fields.
 */
public class Player implements OnBufferingUpdateListener, OnCompletionListener,
		OnPreparedListener, OnVideoSizeChangedListener, SurfaceHolder.Callback,OnClickListener{

	private static final String TAG = "MediaPlayer";

	private ImageView ivVoice,ivMid;

	private VerticalSeekBar sbVoice;

	private TextView power, nowTime;

	public TextView title;

	private TextView playCurrenTime, playAllTime;

	private SeekBar playProgress;

	private ImageView btnPlay, btnFullScreen,btnBack;

	private LinearLayout.LayoutParams videoLayouParams;

	public RelativeLayout allMenu;

	private LinearLayout llMain;

	public SurfaceView mPreview;

	private LinearLayout loadingProgress,llVoice;

	private  TextView tvShowLoadProgress;

	public MediaPlayer mMediaPlayer;

	private int mVideoWidth;

	private int mVideoHeight;

	/**
	 * Set through setWidth and used as the video area's height in fullScreenPlay; it stays 0 until
	 * setWidth is called.
	 */
	private int width;

	private SurfaceHolder holder;

	private boolean mIsVideoSizeKnown = false;

	private boolean mIsVideoReadyToBePlayed = false;
	/**
	 * seekPos is the target of a seek still in flight, with 0 meaning none; prePos is the position
	 * the last accepted tick displayed, so an unchanged reading means playback has stalled.
	 */
	private long seekPos = 0, prePos = 0;
	private ImageView loadingBg;
	/**
	 * Stays true until the first tick that shows progress, so the screen-on flag and the 0.5
	 * volume are applied once per Player.
	 */
	private boolean firstHide = true;
	private SimpleDateFormat formatter;
	private Date curDate;
	/**
	 * Registered in the constructor and unregistered only in releaseMediaPlayer.
	 */
	private BatteryReceiver receiver = null;

	private Video bean;

	private Activity context;

	/**
	 * Read by the full-screen button to choose which way to switch.
	 */
	public boolean isFullScreenPlaying = false;

	/**
	 * Controls shown only in full screen; filled in init and toggled as a group by showSmallPlayer
	 * and showFullPlayer.
	 */
	private ArrayList<View> views;
	/**
	 * Number of one-second playback ticks with the menu visible before it fades out on its own.
	 */
	private int hideMenuTotalSecond = 6;
	/**
	 * Sets no context, bean or views, so every UI method needs an instance built with the other
	 * constructor.
	 */
	public Player() {
	}

	/**
	 * The order matters: findViews needs context, init needs the bound views and bean, and
	 * showSmallPlayer needs the list init builds. It ends in the idle state with the menu hidden,
	 * a play icon and the cover image showing.
	 */
	public Player(Video bean, Activity context) {
		this.bean = bean;
		this.context = context;
		receiver = new BatteryReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		context.registerReceiver(receiver, filter);
		findViews();
		init();
		showSmallPlayer();
		allMenu.setVisibility(View.GONE);
		ivMid.setImageDrawable(context.getResources()
				.getDrawable(R.drawable.icon_play));
		ivMid.setVisibility(View.VISIBLE);
		String url = bean.getUrlImage();
		if(!TextUtils.isEmpty(url)){
			// The cache's return value is shown at once, and profileCallback replaces it when the
			// cache calls refresh for this url.
			loadingBg.setImageBitmap(WeibaoApplication.mImageCacheManager.get(
					url, profileCallback));
		}else{
			loadingBg.setImageDrawable(context.getResources().getDrawable(
				R.drawable.bg_3));
		}
		
		loadingProgress.setVisibility(View.GONE);
		loadingBg.setVisibility(View.VISIBLE);
	}

	ImageCacheCallback profileCallback = new ImageCacheCallback() {
		@Override
		public void refresh(String url, Bitmap bitmap) {
			loadingBg.setImageBitmap(bitmap);
		}
	};

	@SuppressWarnings("deprecation")
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Called once preparation has started. It swaps the cover for the default background and
	 * shows the spinner until the first progress tick hides both.
	 */
	private void hideMenuLoading() {
		allMenu.setVisibility(View.GONE);
		loadingBg.setImageDrawable(context.getResources().getDrawable(
				R.drawable.bg_3));
		loadingBg.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Looks views up in the activity's current content, so a layout with all these ids must
	 * already be set before the constructor runs.
	 */
	private void findViews() {

		llMain = (LinearLayout) findViewById(R.id.ll_main);
		ivMid = (ImageView) findViewById(R.id.btn_play_middle);
		ivMid.setOnClickListener(this);
		loadingBg = (ImageView) findViewById(R.id.loading_bg);
		mPreview = (SurfaceView) findViewById(R.id.surface);
		loadingProgress = (LinearLayout) findViewById(R.id.load_progress_view);
		allMenu = (RelativeLayout) findViewById(R.id.rl_all_menu);
		title = (TextView) findViewById(R.id.title);
		power = (TextView) findViewById(R.id.power);
		nowTime = (TextView) findViewById(R.id.now_time);

		playCurrenTime = (TextView) findViewById(R.id.tv_video_current_time);
		playAllTime = (TextView) findViewById(R.id.tv_video_all_time);

		playProgress = (SeekBar) findViewById(R.id.sb_progress);

		btnPlay = (ImageView) findViewById(R.id.btn_play);
		btnFullScreen = (ImageView) findViewById(R.id.btn_fullscreen);

		sbVoice = (VerticalSeekBar) findViewById(R.id.sb_voice);
		ivVoice = (ImageView) findViewById(R.id.iv_voice);
		btnBack = (ImageView) findViewById(R.id.btn_back_player);
		llVoice = (LinearLayout)findViewById(R.id.ll_voice);
		tvShowLoadProgress = (TextView)findViewById(R.id.tv_show_load_progress);
		holder = mPreview.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888);
		btnPlay.setOnClickListener(this);
		btnFullScreen.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		// Taps toggle the menu only after the cover is GONE, which happens on the first tick that
		// shows progress. Returning false leaves the touch unconsumed.
		mPreview.setOnTouchListener(new OnTouchListener() {
			private Animation animation;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(loadingBg.getVisibility()==View.GONE){
					if (allMenu.getVisibility() == View.VISIBLE) {
						animation = AnimationUtils.loadAnimation(
								context, R.anim.alpha_out);
					} else {
						animation = AnimationUtils.loadAnimation(
								context, R.anim.alpha_in);
					}
					allMenu.startAnimation(animation);
					ivMid.startAnimation(animation);
					// The listener runs at the end of the fade and checks visibility then, so a
					// fade-out hides the menu and middle icon and a fade-in shows them.
					animation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							if (allMenu.getVisibility() == View.VISIBLE) {
								allMenu.setVisibility(View.GONE);
								ivMid.setVisibility(View.GONE);
							} else {
								allMenu.setVisibility(View.VISIBLE);
								ivMid.setVisibility(View.VISIBLE);
							}
						}
					});
				}

				return false;
			}
		});
		// Starts at half volume, matching the 0.5 that the first progress tick applies to the
		// player.
		sbVoice.setMax(100);
		sbVoice.setProgress(50);
		sbVoice.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Maps the 0..100 bar onto the 0.0..1.0 volume range, so 50 gives 0.5, while a
				// player is there.
				if (mMediaPlayer != null) {
					mMediaPlayer.setVolume(progress / 100f, progress / 100f);
				}
				// A bar at 0 switches to the muted icon and any other value restores the normal
				// one.
				if (progress == 0) {
					ivVoice.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.player_btn_volume_no));
				} else {
					ivVoice.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.player_btn_volume));
				}
			}
		});
		playProgress.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar sb) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb) {
			}

			
			@Override
			public void onProgressChanged(SeekBar sb, int progress,
					boolean fromUser) {
				// The tick's own setProgress calls arrive with fromUser false, so only drags seek;
				// the bar's max is the duration in ms, so progress is already a position in ms.
				if (fromUser && mMediaPlayer != null) {
					seekTo(progress);
				}
			}
		});
	}

	/**
	 * The middle button creates the player when none exists and otherwise toggles play and pause;
	 * the bottom play button does nothing until a player exists.
	 */
	public void onClick(android.view.View view) {
		switch (view.getId()) {
		case R.id.btn_play_middle:
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					pause();
				} else {
					play();
				}
			} else {
				// The pause icon is set before preparation, because playback starts by itself in
				// onPrepared.
				ivMid.setImageDrawable(context.getResources().getDrawable(
						R.drawable.icon_pause));
				playVideo();
			}
			break;
		case R.id.btn_back_player:
			smallScreenPlay();
			break;
		case R.id.btn_play:
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					pause();
				} else {
					play();
				}
			}
			break;
		case R.id.btn_fullscreen:
			if(this.isFullScreenPlaying){
				smallScreenPlay();
			}else{
				fullScreenPlay();
			}
			break;
		default:
			break;
		}
	}

	public void init() {
		views = new ArrayList<View>();
		views.add(btnBack);
		views.add(nowTime);
		views.add(power);
		views.add(llVoice);
		views.add(playCurrenTime);
		views.add(playAllTime);
		
		// Battery text shown until BatteryReceiver first reports a value.
		power.setText("23%");
		title.setText(bean.getTitle());
		// 24-hour hours:minutes, for the clock label.
		formatter = new SimpleDateFormat("HH:mm", Locale.CHINA);
		curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		nowTime.setText(str);
		// Starts the clock loop, which reschedules itself every 60000 ms until releaseMediaPlayer
		// removes message 60.
		handler.sendEmptyMessage(60);
	}

	/**
	 * OR sets the full-screen bit and AND with its complement clears it, leaving the window's
	 * other flags unchanged.
	 */
	private void toggleFullscreen(boolean enable) {
		WindowManager.LayoutParams attrs = context.getWindow()
				.getAttributes();
		if (enable) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		context.getWindow().setAttributes(attrs);
	}

	private void fullScreenPlay() {
		btnFullScreen.setImageDrawable(context.getResources()
				.getDrawable(R.drawable.player_btn_smallscreen));
		// These are static fields of ArticleActivity, so they must be set before full screen is
		// entered.
		ArticleActivity.titleView.setVisibility(View.GONE);
		ArticleActivity.footerView.setVisibility(View.GONE);
		ArticleActivity.web.setVisibility(View.GONE);

		toggleFullscreen(true);
		isFullScreenPlaying = true;
		
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The cast requires llMain's parent to be a LinearLayout, or it throws ClassCastException.
		videoLayouParams = (LinearLayout.LayoutParams) llMain
				.getLayoutParams();
		videoLayouParams.topMargin = 0;
		videoLayouParams.height = width;
		videoLayouParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		// Weight 1 lets the video area take the remaining space once the article views are GONE.
		videoLayouParams.weight = 1;
		llMain.setLayoutParams(videoLayouParams);
		showFullPlayer();
	}

	@SuppressWarnings("deprecation")
	public void smallScreenPlay() {
		btnFullScreen.setImageDrawable(context.getResources()
				.getDrawable(R.drawable.player_btn_fullscreen));
		ArticleActivity.titleView.setVisibility(View.VISIBLE);
		ArticleActivity.footerView.setVisibility(View.VISIBLE);
		ArticleActivity.web.setVisibility(View.VISIBLE);
		toggleFullscreen(false);
		isFullScreenPlaying = false;
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		videoLayouParams  = (LinearLayout.LayoutParams) llMain
				.getLayoutParams();

		// Back to a fixed 180 dp strip; at density 2.0 this is 360 px.
		videoLayouParams.height = dip2px(context, 180);
		videoLayouParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		showSmallPlayer();
	}

	/**
	 * Adds 0.5 before truncating so the result is rounded to the nearest pixel; 25 dp at density
	 * 1.5 gives 37.5 + 0.5 = 38.
	 */
	private int dip2px(Context context, float dpValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@SuppressLint("DefaultLocale")
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 60) {
				curDate.setTime(System.currentTimeMillis());
				nowTime.setText(formatter.format(curDate));
				handler.sendEmptyMessageDelayed(60, 60000);
			} else {
				// Rescheduling first keeps the tick alive while paused or with no player; only
				// removeMessages(0) in onPlayFailed or releaseMediaPlayer stops it.
				handler.sendEmptyMessageDelayed(0, 1000);
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {

					long currentPos = mMediaPlayer.getCurrentPosition(); // 当前时间
					long duration = mMediaPlayer.getDuration(); // 总时间
					if (currentPos != prePos) {
						// After a seek, UI updates are held until the position lands within 20 ms
						// of the target or the seek completes. This stops the bar jumping back to
						// the pre-seek position.
						if (seekPos == 0
								|| ((currentPos - seekPos <= 20) && (seekPos
										- currentPos <= 20))) {
							seekPos = 0;
							// Counts accepted ticks while the menu is visible and fades it out on
							// the sixth; a hidden menu resets the count so each showing gets the
							// full delay.
							if (allMenu.getVisibility() == View.VISIBLE) {
								hideMenuSecond++;
								if (hideMenuSecond == hideMenuTotalSecond) {
									Animation animation = AnimationUtils
											.loadAnimation(
													context, R.anim.alpha_out);
									allMenu.startAnimation(animation);
									ivMid.startAnimation(animation);
									animation.setAnimationListener(new AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											allMenu.setVisibility(View.GONE);
											ivMid.setVisibility(View.GONE);
										}
									});
									hideMenuSecond = 0;
								}
							} else {
								hideMenuSecond = 0;
							}
							// Hiding the cover here is also what lets the surface's touch listener
							// start toggling the menu.
							loadingBg.setVisibility(View.GONE);
							loadingProgress.setVisibility(View.GONE);
							if (firstHide) {
								mMediaPlayer.setScreenOnWhilePlaying(true);
								firstHide = false;
								mMediaPlayer.setVolume(0.5f, 0.5f);
							}
							playCurrenTime.setText(getTime(currentPos));// 设置当前时间
							playAllTime.setText(getTime(duration));// 设置总时间
							// Max and progress are both in ms, so a drag position passes straight
							// to seekTo; the casts assume durations fit in an int.
							playProgress.setMax((int) duration);
							playProgress.setProgress((int) currentPos);
							prePos = currentPos;
							loadSecond = 0;
						}
					} else {
						// An unchanged position means playback is not advancing, so the spinner is
						// shown and loadSecond counts the stalled ticks.
						loadingProgress.setVisibility(View.VISIBLE);
						loadSecond++;
						if (loadSecond == 10 && btnBack.getVisibility()==View.VISIBLE) {
							loadSecond = 0;
						}
					}
				} else {
					System.out.println("media player is null");
				}
			}
		};
	};

	private int hideMenuSecond = 0;

	/**
	 * Shows level * 100 / scale in integer math; for example level 3 and scale 4 give 75%.
	 */
	private class BatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// level：当前的电量；scale：总电量
			int current = intent.getExtras().getInt("level");
			int total = intent.getExtras().getInt("scale");
			int percent = current * 100 / total;
			power.setText(percent + "%");
		}
	}

	private int loadSecond = 0;

	private View findViewById(int id) {
		return context.findViewById(id);
	}

	/**
	 * Resumes an existing player and swaps both play buttons to their pause images; with no player
	 * it does nothing.
	 */
	public void play() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			ivMid.setImageDrawable(context.getResources().getDrawable(
					R.drawable.icon_pause));
			btnPlay.setImageDrawable(context.getResources().getDrawable(
					R.drawable.pause));
		}

	}

	public void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			ivMid.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.icon_play));
			btnPlay.setImageDrawable(context.getResources().getDrawable(
					R.drawable.play));
		}
	}

	/**
	 * Goes through releaseMediaPlayer, which also unregisters the battery receiver; Android throws
	 * IllegalArgumentException if a receiver is unregistered twice, so this ends the Player's use.
	 */
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		releaseMediaPlayer();
	}

	/**
	 * Splits milliseconds into two-digit fields and drops the hour when it is zero: 3725000 gives
	 * 3725 s, so "01:02:05", while 125000 gives "02:05".
	 */
	private String getTime(long times) {
		long time = times / 1000;
		String hour = time / 3600 < 10 ? "0" + time / 3600 : "" + time / 3600;
		String minute = time % 3600 / 60 < 10 ? "0" + time % 3600 / 60 : ""
				+ (time % 3600 / 60);
		String second = time % 3600 % 60 < 10 ? "0" + time % 3600 % 60 : ""
				+ (time % 3600 % 60);

		if (hour.equals("00")) {
			return minute + ":" + second;
		} else {
			return hour + ":" + minute + ":" + second;
		}
	}

	/**
	 * Records the target so the tick holds its display until playback reaches it; the long is cut
	 * to int ms for MediaPlayer.
	 */
	public void seekTo(long postion) {
		if (mMediaPlayer != null) {
			seekPos = postion;
			mMediaPlayer.seekTo((int) postion);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		Log.d(TAG, "onCompletion called");

	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height
					+ ")");
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
		}
	}

	/**
	 * Runs when prepareAsync finishes; it starts the one-second tick and playback together.
	 */
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		mIsVideoReadyToBePlayed = true;
		handler.sendEmptyMessageDelayed(0, 1000);
		startVideoPlayback();
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Log.d(TAG, "surfaceChanged called");

	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
	}

	/**
	 * Clears the size and ready state left by an earlier player before a new one is prepared.
	 */
	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	private boolean firstPlay = false;

	/**
	 * Sizes the surface buffer to the last reported video size, then starts playing.
	 */
	private void startVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		holder.setFixedSize(mVideoWidth, mVideoHeight);

		mMediaPlayer.start();
		firstPlay = true;
	}

	public void showSmallPlayer() {
		goneViews(views);
	}

	public void showFullPlayer() {
		visibleViews(views);
	}

	private void goneViews(ArrayList<View> view) {
		if (view != null) {
			for (View l : view) {
				l.setVisibility(View.GONE);
			}
		}
	}

	private void visibleViews(ArrayList<View> view) {
		if (view != null) {
			for (View l : view) {
				l.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@SuppressLint("InflateParams")
	public void playVideo() {
		doCleanUp();
		try {
			
			// Create a new media player and set the listeners
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(bean.getUrl());
			mMediaPlayer.setDisplay(holder);
			// The listeners are set first, then prepareAsync() prepares without blocking the
			// calling thread.
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					// Clearing seekPos here lets the tick resume updates even when the player
					// lands more than 20 ms from the target.
					seekPos = 0;
				}
			});
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error handled, so MediaPlayer does not go on to
					// call onCompletion.
					onPlayFailed();
					return true;
				}
			});
			mMediaPlayer.prepareAsync();
			// Makes the hardware volume keys adjust the music stream this player uses.
			context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Called after prepareAsync, so the spinner covers the time until the first progress
			// tick.
			hideMenuLoading();
			ivMid.setVisibility(View.GONE);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			onPlayFailed();
		} catch (SecurityException e) {
			e.printStackTrace();
			onPlayFailed();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			onPlayFailed();
		} catch (IOException e) {
			e.printStackTrace();
			onPlayFailed();
		}
	}

	/**
	 * Stops the tick, frees the player and shows the play icon again; mMediaPlayer is left null,
	 * so the next middle tap runs playVideo afresh.
	 */
	private void onPlayFailed() {
		handler.removeMessages(0);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		loadingProgress.setVisibility(View.GONE);
		ivMid.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_play));
		ivMid.setVisibility(View.VISIBLE);
	}

	/**
	 * Cancels both handler loops before freeing the player, so no tick touches a released player.
	 */
	public void releaseMediaPlayer() {

		handler.removeMessages(0);
		handler.removeMessages(60);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		context.unregisterReceiver(receiver);
	}
}
