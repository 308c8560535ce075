/*
 * Shows the comments on an article or a news item, whose type and id come from the intent, and
 * loads them one page at a time through CommentTask. onCreate builds the popup menu, the list and
 * the theme, then shows a loading dialog and asks for page 1. Each response reaches
 * mCommentTaskListener, which either replaces or extends both commentList and the adapter, and
 * stores the paging state that the scroll listener uses to ask for the next page. Tapping a row
 * opens a popup that deletes the user's own comment through DelCommentTask or opens the reply
 * screen, and comments posted from those screens come back through onActivityResult.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.adapter.CommentListAdapter;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.Comment;
import com.dravivex.mamaweibao.task.CommentTask;
import com.dravivex.mamaweibao.task.DelCommentTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;

import java.util.ArrayList;

/**
 * 评论的界面
 *
 */
public class CommentActivity extends BaseActivity {
	private ListView commentListView;
	private Button btnEditComment;
	private LayoutInflater mInflater;
	private View footer;
	private CommentTask mCommentTask;
	/**
	 * Both are copied from the last successful response, and paging stops once currentPage is at
	 * least totalPage.
	 */
	private int currentPage;
	private int totalPage;
	private String currentUserName = "";
	private DelCommentTask mDelCommentTask;
	private CommentListAdapter commentAdapter;
	private Context context;
	/**
	 * Comes from the last response and is sent as "st" for later pages, while every reload from
	 * page 1 sends an empty string.
	 */
	private String sincetime = "";
	private PopupWindow popMenu;
	private TextView btnReply;
	/**
	 * Read from the "commenttype" extra; "article" picks the article screens, and only "news"
	 * makes requests send "newsid" instead of "artid".
	 */
	private String currentType = "";
	private long currentId = 0;
	/**
	 * Only passed to the screen that posts a new comment on a weibo.
	 */
	private long weiboId; 

	private ImageView ivNoComment;

	/**
	 * Set by a row tap on the user's own comment and read by the popup button when it deletes.
	 */
	private long delCommentId = 0;
	/**
	 * Set by a row tap on someone else's comment and sent to the reply screen.
	 */
	private long replyCommentId = 0;
	/**
	 * Starts at 0 and is replaced by the search id of each successful response.
	 */
	private int searchId;
	private Dialog loadingDialog;
	/**
	 * Stays null until the first successful refresh and is then kept in step with the adapter, so
	 * a tapped position can be looked up here.
	 */
	private ArrayList<Comment> commentList;
	/**
	 * The same code is used for both the post screen and the reply screen, and onActivityResult
	 * checks it.
	 */
	private int requestCode = 100;
	/**
	 * While true, the next successful response replaces the list instead of appending, and it is
	 * cleared after that response.
	 */
	private boolean isRefresh = true;

	/**
	 * Keeps the "no more comments" toast to one showing until the next successful refresh.
	 */
	private boolean isTiped = false;

	private boolean canLoadMore = true;

	private TaskListener mDelCommentTaskListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// The cast holds because this listener is only attached in delComment.
			DelCommentTask dct = (DelCommentTask) task;
			// If the server reports the comment as not deleted, the user is told that the delete
			// failed. The comment has already been removed from the list.
			if (!dct.isDel()) {
				showToastCenter("删除失败");
			} else {
				showToastCenter("删除成功");
			}
		}

		@Override
		public String getName() {
			return "DelCommentTask";
		}

	};

	private TaskListener mCommentTaskListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// An exception from dismissing the dialog is ignored, so the result is still handled.
			try {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {
			}
			TaskResultHandler.handerMessage(context, result);

			// A failed first load or reload shows the error view, while a failed load-more falls
			// through and only hides the footer.
			if (isRefresh && result == TaskResult.FAILED) {
				setErrorView();
			} else {
				if (result == TaskResult.OK) {
					CommentTask ct = (CommentTask) task;
					//如果首次下载就没有内容显示提示
					if (isRefresh
							&& (ct.getComments() != null && ct.getComments()
									.size() == 0)) {
						ivNoComment.setVisibility(View.VISIBLE);
						commentListView.setVisibility(View.GONE);
					} else {
						ivNoComment.setVisibility(View.GONE);
						commentListView.setVisibility(View.VISIBLE);
					}
					// For example, page 2 of 3 keeps canLoadMore true, while page 3 of 3 sets it
					// false and removes the footer from the list.
					currentPage = ct.getPage();
					totalPage = ct.getTotalpage();
					searchId = ct.getSearchid();
					sincetime = ct.getSincetime();
					if (currentPage >= totalPage) {
						canLoadMore = false;
						commentListView.removeFooterView(footer);
					} else {
						canLoadMore = true;
					}
					if (isRefresh) {
						// commentList gets its own copy of the task's list, so later inserts and
						// removals here don't change it.
						commentList = new ArrayList<Comment>(ct.getComments());
						commentAdapter.refresh(ct.getComments());
						isRefresh = false;
						isTiped = false;
					} else {
						commentList.addAll(ct.getComments());
						commentAdapter.add(ct.getComments());
					}
				}
				footer.setVisibility(View.GONE);
			}
		}

		@Override
		public String getName() {
			return "CommentTask";
		}
	};

	private AdapterView.OnItemClickListener newsOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			View popView = popMenu.getContentView();
			// Header rows are subtracted, and any index past the comments, such as the footer row,
			// returns without a menu.
			int index = position - commentListView.getHeaderViewsCount();
			if (index >= commentList.size()) {
				return;
			}
			Comment comment = commentList.get(index);
			currentUserName = comment.getUserName();
			// Only the decoded name is compared with the logged-in user, and currentUserName keeps
			// the raw form for the reply screen.
			String userName = HttpRequestHelper.getInstance(context).decode(
					comment.getUserName());
			if (userName.equals(Preferences.getSnsUserName())) {
				btnReply.setText("删除");
				delCommentId = comment.getId();
			} else {
				replyCommentId = comment.getId();
				btnReply.setText("回复");
			}
			int x,y;
			// Before its first showing the popup has no measured size, so fixed offsets are used;
			// after that it is centred on the row.
			if(popView.getMeasuredHeight()==0){
				x = (view.getMeasuredWidth() / 2) - 78;
				y = (view.getMeasuredHeight() / 2) + 43;
				popMenu.showAsDropDown(view, x, -y);
			}else{
				// For a row 480 wide and 100 tall with a popup 120 by 60, x is 240 - 60 = 180 and
				// y is 50 + 30 = 80, which puts the popup from 20 to 80 inside the row.
				x = (view.getMeasuredWidth() / 2)
						- (popView.getMeasuredWidth() / 2);
				y = (view.getMeasuredHeight() / 2)
						+ (popView.getMeasuredHeight() / 2);
				popMenu.showAsDropDown(view, x, -y);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		if(Preferences.isNightModel()){
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
		}else{
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
		}
		context = this;
		currentType = getIntent().getStringExtra("commenttype");
		currentId = getIntent().getLongExtra("id", 0);
		weiboId=getIntent().getLongExtra("weiboid", 0);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The footer must exist before initCommentList and initNightModel, because both of them
		// use it.
		if (footer == null) {
			footer = mInflater.inflate(R.layout.listview_footer_loading, null);
		}
		ivNoComment = (ImageView) findViewById(R.id.iv_no_comment);
		btnEditComment = (Button) findViewById(R.id.btn_et_comment);
		initReplayButton();
		initCommentList();
		// Must run after initCommentList, since it styles commentListView and the footer.
		initNightModel();
		((TextView) findViewById(R.id.header_title)).setText("全部评论");
		ImageView btnBack = ((ImageView) findViewById(R.id.header_btn_frist));
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnEditComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a token the account screen opens; otherwise an "article" gets the post
				// screen with the serialized Article extra, and any other type gets the weibo post
				// screen.
				if (checkToken()) {
					if (currentType.equals("article")) {
						Article a = (Article) getIntent()
								.getSerializableExtra("article");
						startActivityForResult(
								PostCommentActivity.createArticleCommentIntent(
										context, currentId, currentType, a),
								requestCode);
					} else {
						startActivityForResult(
								PostCommentActivity.createWeiboCommentIntent(
										context, currentId, weiboId,currentType),
								requestCode);
					}
				} else
					startActivity(new Intent(context, NewAccountActivity.class));
			}
		});

		// The dialog is dismissed by mCommentTaskListener when the response arrives.
		if (loadingDialog == null) {
			loadingDialog = Utility.createLoadingDialog(context, "加载中...");
		}
		loadingDialog.show();
		isRefresh = true;
		// The first request uses page 1, the default searchId of 0 and an empty since time.
		doRetrieveComment(1, searchId, currentId, "");
	}

	/**
	 * 初始化评论列表
	 */
	private void initCommentList() {
		commentListView = (ListView) findViewById(R.id.lv_comment);
		// The footer stays hidden until a load-more request starts, and the list stays invisible
		// until the first response sets its visibility.
		footer.setVisibility(View.GONE);
		commentListView.addFooterView(footer);
		commentListView.setVisibility(View.INVISIBLE);
		commentAdapter = new CommentListAdapter(context);
		commentListView.setAdapter(commentAdapter);
		commentListView.setOnItemClickListener(newsOnItemClickListener);
		commentListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View paramView,
					MotionEvent paramMotionEvent) {
				// Any touch on the list closes an open popup; returning false lets scrolling and
				// row clicks go on as usual.
				if (popMenu.isShowing()) {
					popMenu.dismiss();
				}
				return false;
			}
		});

		commentListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScroll(AbsListView arg0, int arg1, int arg2,
							int arg3) {
					}

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// 当不滚动时
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							// 判断是否滚动到底部
							if (view.getLastVisiblePosition() == view
									.getCount() - 1) {
								// The next page is requested, and the page counter is taken from
								// a successful response. searchId and sincetime from the last
								// response keep the later pages consistent with the first one.
								if (canLoadMore) {
									doRetrieveComment(currentPage + 1, searchId,
											currentId, sincetime);
								} else {
									if (!isTiped) {
										showToastCenter("没有更多评论");
										isTiped = true;
									}

								}
								// 加载更多功能的代码
							}
						}
					}
				});
	}

	/**
	 * 初始化用户选择弹出菜单
	 */
	private void initReplayButton() {
		View layout = mInflater.inflate(R.layout.comment_pop_menu, null);
		popMenu = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Lets a touch outside the popup close it.
		popMenu.setOutsideTouchable(true);
		btnReply = ((TextView) layout.findViewById(R.id.btn_popmenu));
		btnReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				popMenu.dismiss();
				// The label was set by the last row tap, so it decides between deleting and
				// replying.
				if (btnReply.getText().equals("删除")) {
					// A delete that did not start, while another runs, leaves its comment listed.
					if (!delComment(delCommentId)) {
						return;
					}
					for (Comment c : commentList) {
						if (c.getId() == delCommentId) {
							commentList.remove(c);
							commentAdapter.removeComment(c);
							// The loop stops at the first match, so the iteration never continues
							// after the list has been changed.
							break;
						}
					}

				} else {
					if (checkToken()) {
						// The reply screen gets "article" for articles and "news" for every other
						// type.
						if (currentType.equals("article")) {
							startActivityForResult(ReplyCommentActivity
									.createArticleCommentReplyIntent(context,
											currentId, replyCommentId,
											currentUserName, "article"),
									requestCode);
						} else {
							startActivityForResult(
									ReplyCommentActivity
											.createWeiboCommentReplyIntent(
													context, currentId,
													replyCommentId,
													currentUserName, "news"),
									requestCode);
						}
					} else {
						startActivity(new Intent(context,
								NewAccountActivity.class));
					}
				}
			}
		});
	}

	private void initNightModel() {
		Resources res = getResources();
		// Both branches style the same views, so switching the mode always overrides every colour
		// set here.
		if (Preferences.isNightModel()) {
			findViewById(R.id.comment_layout).setBackgroundColor(
					res.getColor(R.color.night_bg));
			commentListView.setBackgroundColor(getResources().getColor(
					R.color.night_bg));
			commentListView.setDivider(getResources().getDrawable(
					R.drawable.divider_line_night));
			commentListView.setSelector(getResources().getDrawable(
					R.color.selector_list_item_night));
			btnEditComment
					.setBackgroundResource(R.drawable.comment_textview_night);
			((TextView) footer.findViewById(R.id.tvLoading))
					.setTextColor(context.getResources().getColor(
							R.color.night_title));
		} else {
			findViewById(R.id.comment_layout).setBackgroundResource(R.drawable.bg);
			commentListView.setBackgroundColor(getResources().getColor(
					R.color.white));
			commentListView.setDivider(getResources().getDrawable(
					R.drawable.divider_line));
			commentListView.setSelector(getResources().getDrawable(
					R.color.selector_list_item));
			btnEditComment
					.setBackgroundResource(R.drawable.comment_textview);
			((TextView) footer.findViewById(R.id.tvLoading))
			.setTextColor(context.getResources().getColor(
					R.color.black));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result without data, whatever its codes, reloads from page 1 with searchId reset and
		// an empty since time.
		if (data == null) {
			currentPage = 1;
			searchId = 0;
			isRefresh = true;
			doRetrieveComment(currentPage, searchId, currentId, "");
		}else{
			// A comment returned by the post or reply screen is added straight to the adapter
			// without a reload, and on top of commentList too, so rows and taps still match.
			if (requestCode == this.requestCode) {
				Comment c=(Comment) data.getSerializableExtra("comment");
				commentAdapter.addOneComment(c);
				if (c != null) {
					commentList.add(0, c);
				}
			}
		}
	}

	/** Returns whether the delete started. */
	private boolean delComment(long id) {
		delCommentId = id;
		if (mDelCommentTask == null
				|| mDelCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
			TaskParams params = new TaskParams();
			params.put("id", String.valueOf(id));
			params.put("type", currentType);
			mDelCommentTask = new DelCommentTask(context);
			mDelCommentTask.setListener(mDelCommentTaskListener);
			mDelCommentTask.execute(params);
			return true;
		}
		return false;
	}

	private void doRetrieveComment(int page, int searchId, long id,
			String sincetime) {
		// A request made while another is running is dropped, so scrolling to the bottom during a
		// load does nothing.
		if (mCommentTask == null
				|| mCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
			// The footer spinner is only shown for load-more requests, since a reload uses the
			// loading dialog.
			if (!isRefresh) {
				footer.setVisibility(View.VISIBLE);
			}
			TaskParams params = new TaskParams();
			params.put("p", String.valueOf(page));
			params.put("sid", String.valueOf(searchId));
			params.put("type", currentType);
			params.put("st", sincetime);
			if ("news".equals(currentType)) {
				params.put("newsid", String.valueOf(id));
			} else {
				params.put("artid", String.valueOf(id));
			}
			mCommentTask = new CommentTask(context);
			mCommentTask.setListener(mCommentTaskListener);
			mCommentTask.execute(params);
		}
	}

	/**
	 * Hides the list behind the error view, and the reload button asks for page 1 again with the
	 * loading dialog shown.
	 */
	public void setErrorView() {
		final View showView = commentListView;
		final View errorView = (View) findViewById(R.id.error_view);
		errorView.setVisibility(View.VISIBLE);
		showView.setVisibility(View.GONE);
		Button btn = (Button) findViewById(R.id.btn_reload);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.show();
				errorView.setVisibility(View.GONE);
				showView.setVisibility(View.VISIBLE);
				doRetrieveComment(1, searchId, currentId, "");
				// The task's result arrives later on the main thread, so setting this after the
				// request still takes effect, and it is usually already true after a failed
				// refresh.
				isRefresh = true;
			}
		});
	}

}
