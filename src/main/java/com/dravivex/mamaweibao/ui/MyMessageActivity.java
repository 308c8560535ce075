/*
 * Activity showing the user's own dynamics and messages in two pull-to-refresh lists, switched by
 * a radio group. onCreate sets up the views through initViews and then starts the first load on
 * one tab, chosen by the hasNewMessage extra. Each load runs a background task whose listener
 * either replaces or appends to that tab's adapter, then stores the paging values the task returns
 * for the next load. The shared isRefresh flag picks replace or append, and currentType picks
 * which list showListView and setErrorView act on.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.DynamicAdapter;
import com.dravivex.mamaweibao.adapter.MyMessageListAdapter;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.task.MyDynamicTask;
import com.dravivex.mamaweibao.task.MyMessageTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.PullToRefreshListView;

/**
 * Screen with two tabs: "comment" shows the dynamics list through DynamicAdapter, and "reply"
 * shows the messages list through MyMessageListAdapter. The comment tab keeps its paging in
 * page, totalPage, searchId and sincetime; the reply tab keeps its own paging in the reply*
 * fields.
 */
public class MyMessageActivity extends BaseActivity {

    /**
     * Set in onCreate before initViews runs, because initViews inflates both footers with it.
     */
    private LayoutInflater mInflater;

    private Activity context;
    /**
     * Created once in initViews; both task listeners dismiss it when a load finishes.
     */
    private Dialog loadingDialog;
    private PullToRefreshListView listViewComment;
    private PullToRefreshListView listViewReply;
    private MyMessageListAdapter replyAdapter;
	private DynamicAdapter commentAdapter;

    private RadioGroup rgMessage;
    private RadioButton rbComment;
    private RadioButton rbReply;

    private View timeLineView;

    /**
     * Held so getMessages can skip a new request while this task is still RUNNING, keeping at most
     * one reply load in flight.
     */
    private GenericTask myMessageTask;
    /**
     * Same role as myMessageTask, for the comment tab's loads in getDynamics.
     */
    private GenericTask myDynamicTask;

    private View footer;
    private View replyFooter;

    /**
     * Value returned by the last dynamics task, sent back as "st" when loading the next page.
     */
    private String sincetime = "";

    /**
     * Either typeComment or typeReply. getMessages also sends it as the "type" parameter.
     */
    private String currentType = "";

    // 列表分页默认从第一页开始
    private int page = 1;
    // 总页数
    private int totalPage = 0;
    private int searchId = 0;
    private int replyPage = 1;
    private int replyTotalPage = 0;
    private int replySearchId = 0;
    private String replySincetime = "";
    /**
     * Shared by both tabs. True makes a result replace the adapter contents and end the
     * pull-refresh animation; false appends the result and shows the loading footer while the
     * request runs.
     */
    private boolean isRefresh = true;

    private ImageView ivNoComment;
    private String typeComment = "comment";
    private String typeReply = "reply";
    /**
     * Set by onActivityResult for request code 0 and read only when the comment tab is selected.
     */
    private boolean needRefresh = false;
    /**
     * Handles each finished message load for the reply tab, updating the reply adapter, footer and
     * paging fields.
     */
    private TaskListener mMessageTaskListener = new TaskAdapter() {
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // Any exception from dismissing the dialog is swallowed, so result handling below
            // still runs.
            try {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
            }
            TaskResultHandler.handerMessage(context, result);
            // Only a failed refresh shows the error view; a failed load-more just falls through to
            // hiding the footer and keeps the rows already shown.
            if (isRefresh && result == TaskResult.FAILED) {
                setErrorView();
            } else {
                if (result == TaskResult.OK) {
                    MyMessageTask mt = (MyMessageTask) task;
                    // On an empty refresh the placeholder image replaces both lists, but the
                    // adapter below is still refreshed with the empty result.
                    if (isRefresh && (mt.getMessages() == null || mt.getMessages().size() == 0)) {
                        ivNoComment.setVisibility(View.VISIBLE);
                        listViewComment.setVisibility(View.GONE);
                        listViewReply.setVisibility(View.GONE);
                    } else {
                        showListView(currentType);
                    }

                    if (isRefresh) {
                        replyAdapter.refresh(mt.getMessages());
                        listViewReply.onRefreshComplete();
                    } else {
                        replyAdapter.add(mt.getMessages());
                    }

                    // The next load-more asks for replyPage + 1; for example, after a result with
                    // page 2 and totalpage 5, scrolling to the bottom requests page 3.
                    replyPage = mt.getPage();
                    replyTotalPage = mt.getTotalpage();
                    replySearchId = mt.getSearchid();
                    replySincetime = mt.getSincetime();
                }
                // The footer is hidden after every non-failed-refresh result. It is taken off the
                // list once there is at most one page, and nothing in this class adds it back.
                replyFooter.setVisibility(View.GONE);
                if (replyTotalPage <= 1 && listViewReply.getFooterViewsCount() > 0) {
                    listViewReply.removeFooterView(replyFooter);
                }
            }
        }

        @Override
        public String getName() {
            return "MyMessageTask";
        }
    };
	/**
	 * Same flow as mMessageTaskListener, for the comment tab, using the dynamics list,
	 * commentAdapter, footer and the unprefixed paging fields.
	 */
	private TaskListener mDynamicTaskListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			try {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {
			}
			TaskResultHandler.handerMessage(context, result);
			if (isRefresh && result == TaskResult.FAILED) {
				setErrorView();
			} else {
				if (result == TaskResult.OK) {
					MyDynamicTask mt = (MyDynamicTask) task;
					if (isRefresh && (mt.getDynamics() == null || mt.getDynamics().size() == 0)) {
						ivNoComment.setVisibility(View.VISIBLE);
						listViewComment.setVisibility(View.GONE);
						listViewReply.setVisibility(View.GONE);
					} else {
						showListView(currentType);
					}

					if (isRefresh) {
						commentAdapter.refresh(mt.getDynamics());
						listViewComment.onRefreshComplete();
					} else {
						commentAdapter.add(mt.getDynamics());
					}

					page = mt.getPage();
					totalPage = mt.getTotalpage();
					searchId = mt.getSearchid();
					sincetime = mt.getSincetime();
				}
				footer.setVisibility(View.GONE);
				if (totalPage <= 1 && listViewComment.getFooterViewsCount() > 0) {
					listViewComment.removeFooterView(footer);
				}
			}
		}

		@Override
		public String getName() {
			return "MyDynamicTask";
		}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_message);

        // Picks night or day backgrounds for the title bar and the layout from the saved
        // preference.
        if (Preferences.isNightModel()) {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
            findViewById(R.id.collection_layout).setBackgroundResource(R.drawable.night_bg);
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
            findViewById(R.id.collection_layout).setBackgroundResource(R.drawable.bg);
        }

        context = this;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initViews();
		// With the extra set, the screen opens on the reply tab instead of the comment tab.
		boolean hasNewMessage = getIntent().getBooleanExtra("hasNewMessage", false);
		
		if (hasNewMessage) {
            currentType = typeReply;
            // Checking rbReply fires the listener set in initViews, which starts getMessages(1, 0,
            // "") itself because the reply adapter is still empty; the call below starts a task
            // only if that one is not still running.
            rbReply.setChecked(true);

            getMessages(page, searchId, sincetime);
        } else {
            currentType = typeComment;
            getDynamics(page, searchId, sincetime);
        }

        // The dialog is shown after the first load starts and is dismissed by whichever listener
        // handles its result.
        isRefresh = true;
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// A result for request code 0 makes the comment tab reload from page 1 the next time it is
		// selected.
		if (requestCode == 0)
            needRefresh = true;
    }

    /**
     * Builds the dialog, both footers, both lists and their listeners, and the tab bar. It needs
     * context and mInflater to be set first.
     */
    private void initViews() {
        if (loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(context, getString(R.string.loading));
        }

        if (footer == null) {
            footer = mInflater.inflate(R.layout.listview_footer_loading, null);
        }
        footer.setVisibility(View.GONE);
        if (Preferences.isNightModel()) {
            ((TextView) footer.findViewById(R.id.tvLoading)).setTextColor(context.getResources().getColor(
                    R.color.night_title));
        } else {
            ((TextView) footer.findViewById(R.id.tvLoading)).setTextColor(context.getResources().getColor(R.color.black));
        }
        // replyFooter takes the text color already chosen for footer, so it follows night mode
        // without a second check.
        if (replyFooter == null) {
            replyFooter = mInflater.inflate(R.layout.listview_footer_loading, null);
        }
        replyFooter.setVisibility(View.GONE);
        ((TextView) replyFooter.findViewById(R.id.tvLoading)).setTextColor(((TextView) footer.findViewById(R.id.tvLoading)).getCurrentTextColor());
        View btnBack = findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.header_title)).setText("我的动态");
        listViewComment = (PullToRefreshListView) findViewById(R.id.lv_comment);
        listViewReply = (PullToRefreshListView) findViewById(R.id.lv_reply);

        commentAdapter = new DynamicAdapter(context);
        // Marks the adapter as showing the user's own dynamics.
        commentAdapter.setIsMyDynamic(true);
        replyAdapter = new MyMessageListAdapter(context, typeReply);
        // Each list gets its own footer view, and either listener may remove it from its
        // own list.
        listViewComment.addFooterView(footer);
        listViewReply.addFooterView(replyFooter);
        listViewComment.setAdapter(commentAdapter);
        listViewReply.setAdapter(replyAdapter);

        timeLineView = findViewById(R.id.time_line_view);
        timeLineView.setVisibility(View.GONE);
        // Both lists stay hidden until a load succeeds and showListView reveals the current one.
        listViewComment.setVisibility(View.GONE);
        listViewReply.setVisibility(View.GONE);

        // Pull-to-refresh restarts paging from page 1, search id 0 and an empty since time,
        // ignoring stored paging.
        listViewComment.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshListView list) {
                isRefresh = true;
                getDynamics(1, 0, "");
            }
        });

        listViewReply.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshListView list) {
                isRefresh = true;
                getMessages(1, 0, "");
            }
        });

        listViewComment.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    // Auto load-more runs only when the list has at least 10 rows, the last
                    // visible position is the last row and the app's auto-load setting is on. For
                    // example, with 12 rows and position 11 visible, it requests page + 1.
                    if (10 <= listViewComment.getCount()) {
                        Context content = view.getContext();
                        WeibaoApplication weibao = (WeibaoApplication) content.getApplicationContext();
                        if (view.getLastVisiblePosition() == view.getCount() - 1 && weibao.isAutoLoadMore()) {
                            // 用户到达底部从网络获取更多数据
                            isRefresh = false;
                            getDynamics(page + 1, searchId, sincetime);
                        }
                    }
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listViewReply.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    // Same rule as the comment list, but using the reply paging fields.
                    if (10 <= listViewReply.getCount()) {
                        Context content = view.getContext();
                        WeibaoApplication weibao = (WeibaoApplication) content.getApplicationContext();
                        if (view.getLastVisiblePosition() == view.getCount() - 1 && weibao.isAutoLoadMore()) {
                            // 用户到达底部从网络获取更多数据
                            isRefresh = false;
                            getMessages(replyPage + 1, replySearchId, replySincetime);
                        }
                    }
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Placeholder image shown instead of both lists when a refresh returns no items.
        ivNoComment = (ImageView) findViewById(R.id.iv_guide);
        rgMessage = (RadioGroup) findViewById(R.id.rg_message);
        rbComment = (RadioButton) findViewById(R.id.rb_comment);
        // rbComment is checked before the change listener is attached, so this initial check
        // starts no load.
        rbComment.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));
        rbComment.setChecked(true);
        rbReply = (RadioButton) findViewById(R.id.rb_reply);

        if (Preferences.isNightModel()) {
            rgMessage.setBackgroundResource(R.drawable.my_message_bar_night);
            rbReply.setTextColor(getResources().getColor(R.color.night_title));
        } else {
            rbReply.setTextColor(getResources().getColor(R.color.black));
            rgMessage.setBackgroundResource(R.drawable.my_message_bar);
        }

        // Resets both tab colors, then highlights the chosen tab. The comment tab reloads when its
        // adapter is empty or needRefresh is set; the reply tab reloads only when empty. Otherwise
        // the cached rows are shown again.
        rgMessage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Hides any error view left over from the other tab before switching.
                findViewById(R.id.error_view).setVisibility(View.GONE);
                if (Preferences.isNightModel()) {
                    rbComment.setTextColor(getResources().getColor(R.color.night_title));
                    rbReply.setTextColor(getResources().getColor(R.color.night_title));
                } else {
                    rbComment.setTextColor(getResources().getColor(R.color.black));
                    rbReply.setTextColor(getResources().getColor(R.color.black));
                }

                if (checkedId == R.id.rb_comment) {
                    currentType = typeComment;
                    rbComment.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));
                    if (commentAdapter.getCount() == 0 || needRefresh) {
                        needRefresh = false;
                        isRefresh = true;
                        timeLineView.setVisibility(View.GONE);
                        listViewComment.setVisibility(View.GONE);
                        getDynamics(1, 0, "");
                    } else {
                        showListView(currentType);
                    }
                } else {
                    currentType = typeReply;
                    rbReply.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));
                    if (replyAdapter.getCount() == 0) {
                        isRefresh = true;
                        timeLineView.setVisibility(View.GONE);
                        listViewReply.setVisibility(View.GONE);
                        getMessages(1, 0, "");
                    } else {
                        showListView(currentType);
                    }
                }
            }
        });
    }

    /**
     * Sends page, search id, current type and since time as "p", "sid", "type" and "st". The
     * request is dropped if a message task is still running, and the footer is shown only for
     * load-more.
     */
    private void getMessages(int page, int searchId, String sincetime) {
        if (myMessageTask == null || myMessageTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (!isRefresh) {
                replyFooter.setVisibility(View.VISIBLE);
            }
            TaskParams params = new TaskParams();
            params.put("p", String.valueOf(page));
            params.put("sid", String.valueOf(searchId));
            params.put("type", currentType);
            params.put("st", sincetime);
            myMessageTask = new MyMessageTask(context);
            myMessageTask.setListener(mMessageTaskListener);
            myMessageTask.execute(params);
        }
    }
	
	/**
	 * Like getMessages but without a "type" parameter. A call made while a dynamics task is still
	 * running does nothing.
	 */
	private void getDynamics(int page, int searchId, String sincetime) {
		if (myDynamicTask == null || myDynamicTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (!isRefresh) {
				footer.setVisibility(View.VISIBLE);
			}
            TaskParams params = new TaskParams();
            params.put("p", String.valueOf(page));
            params.put("sid", String.valueOf(searchId));
            params.put("st", sincetime);
			myDynamicTask = new MyDynamicTask(context);
			myDynamicTask.setListener(mDynamicTaskListener);
			myDynamicTask.execute(params);
		}
	}

    /**
     * Hides the list of the current tab and wires the reload button. The listener is replaced each
     * time this runs, so only one handler is ever attached. errorView is made visible here.
     */
    public void setErrorView() {
        // Looked up fresh on each call and captured by the reload handler below, so it can hide
        // the view again.
        final View errorView = findViewById(R.id.error_view);
        errorView.setVisibility(View.VISIBLE);

        if (currentType.equals(typeComment)) {
            if (listViewComment != null) {
                listViewComment.setVisibility(View.GONE);
            }
        } else {
            if (listViewReply != null) {
                listViewReply.setVisibility(View.GONE);
            }
        }

        Button btn = (Button) (Button) findViewById(R.id.btn_reload);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.show();
                errorView.setVisibility(View.GONE);
                if (currentType.equals(typeComment)) {
                    if (listViewComment != null) {
                        listViewComment.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (listViewReply != null) {
                        listViewReply.setVisibility(View.VISIBLE);
                    }
                }
                // Reload always starts the current tab from page 1 with no search id or since
                // time.
                if (currentType.equals(typeComment)) {
                    getDynamics(1, 0, "");
                } else {
                    getMessages(1, 0, "");
                }
                isRefresh = true;
            }
        });
    }

    /**
     * Shows only the list for the given type and hides the placeholder image. The time line view
     * is shown only with the reply list.
     */
    private void showListView(String type) {
        ivNoComment.setVisibility(View.GONE);
        if (typeComment.equals(type)) {
            timeLineView.setVisibility(View.GONE);
            listViewComment.setVisibility(View.VISIBLE);
            listViewReply.setVisibility(View.GONE);
        } else {
            listViewComment.setVisibility(View.GONE);
            listViewReply.setVisibility(View.VISIBLE);
            timeLineView.setVisibility(View.VISIBLE);
        }
    }
}
