/*
 * Shows the user's saved items in three tabs (articles, rb_weibao items and shop products), each
 * with its own list view, adapter and background task. onCreate builds the footers and the tab
 * switcher, then starts a first-page load for all three lists. Each task listener merges its
 * result into a static list and updates the adapter. For news and articles, the listener also
 * stores the page, search id and since time that the scroll listener sends with the next page
 * request. The flags isRefresh and isRefreshArticle decide whether a result replaces or appends,
 * and a detail screen returning the extra refreshList reloads page 1 of the list that launched it.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.adapter.ArticleAdapter;
import com.dravivex.mamaweibao.adapter.NewsAdapter;
import com.dravivex.mamaweibao.adapter.ShopProductAdapter;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.db.Weibao;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.News;
import com.dravivex.mamaweibao.entity.Product;
import com.dravivex.mamaweibao.task.ArticleCollectionListTask;
import com.dravivex.mamaweibao.task.CollectionProductTask;
import com.dravivex.mamaweibao.task.DelCollectionTask;
import com.dravivex.mamaweibao.task.NewsCollectionListTask;
import com.dravivex.mamaweibao.wf.MultiColumnPullToRefreshListView;
import com.dravivex.mamaweibao.wf.PLA_AdapterView;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;

import java.util.ArrayList;

public class CollectionActivity extends BaseActivity {

	/**
	 * Holds this activity, so the anonymous listeners can use it as a Context and can start detail
	 * screens for a result.
	 */
	private CollectionActivity context;
	private LayoutInflater mInflater;
	/**
	 * Shared by the news and product flows. It is set true before a page-1 load and cleared by
	 * whichever of those listeners next handles an OK result in replace mode; after that, results
	 * are appended.
	 */
	private boolean isRefresh = true;
	/**
	 * Same replace-or-append switch, used only by the article flow.
	 */
	private boolean isRefreshArticle = true;
	/**
	 * Three separately inflated loading footers: footer for the news list, articleFooter for the
	 * article list and mFooter for the product grid.
	 */
	private View footer;
	private View articleFooter;
	private View mFooter;
	private ListView mNewsListView;
	private ListView mArticleListView;
	private NewsAdapter mNewsAdapter;
	private ArticleAdapter mArticleAdapter;
	private MultiColumnPullToRefreshListView mShopProductListView;

	/**
	 * Overwritten from each OK news response. The scroll listener sends newsCurrentPage + 1 with
	 * the search id and since time the server last returned.
	 */
	private int newsTotalPage = 0;
	private int newsCurrentPage = 1;
	private int newsSearchId = 0;
	private String newsSincetime = "";

	private int articleTotalPage = 0;
	private int articleCurrentPage = 1;
	private int articleSearchId = 0;
	private String articleSincetime = "";
	/**
	 * Cleared once the reported page reaches the total, e.g. page 3 of 3 stops further
	 * scroll-triggered loads.
	 */
	private boolean newsCanLoadMore = true;
	private boolean articleCanLoadMore = true;

	private RadioGroup rg;
	private ImageView ivGuide;
	/**
	 * One dialog shared by all three loads; the first listener to finish dismisses it.
	 */
	private Dialog loadingDialog;
	/**
	 * Article chosen by the last confirmed long-press; delCollection reads its id, so it must be
	 * set before that call.
	 */
	private Article article;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection);
		//背景模式切换
		if (Preferences.isNightModel()) {
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
		 } else {
		 	findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
		 }
		context = this;
		mInflater = LayoutInflater.from(context);
		// The news and article lists each get their own footer view, since a view can have only
		// one parent.
		if (footer == null) {
			footer = mInflater.inflate(R.layout.listview_footer_loading, null);
			footer.setVisibility(View.GONE);
		}
		if (articleFooter == null) {
			articleFooter = mInflater.inflate(R.layout.listview_footer_loading, null);
			articleFooter.setVisibility(View.GONE);
		}
		if (mFooter == null) {
			mFooter = mInflater.inflate(R.layout.listview_footer_loading, null);
			mFooter.setVisibility(View.GONE);
		}
		//加载更多文字颜色切换
		if (Preferences.isNightModel()) {
			((TextView)footer.findViewById(R.id.tvLoading)).setTextColor(context.getResources().getColor(R.color.night_title));
			((TextView)articleFooter.findViewById(R.id.tvLoading)).setTextColor(context.getResources().getColor(R.color.night_title));
		 } else {
			((TextView)footer.findViewById(R.id.tvLoading)).setTextColor(context.getResources().getColor(R.color.black));
			((TextView)articleFooter.findViewById(R.id.tvLoading)).setTextColor(context.getResources().getColor(R.color.black));
		}
		ivGuide = (ImageView) findViewById(R.id.iv_guide);
		((TextView) findViewById(R.id.header_title)).setText("我的收藏");
		ImageView btnBack = (ImageView) findViewById(R.id.header_btn_frist);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		rg = (RadioGroup) findViewById(R.id.rg_collection);
		// Child 0 is the article tab, so articles open first. Its highlight is set by hand because
		// the change listener is registered afterwards and does not fire for this check.
		RadioButton rb = (RadioButton) rg.getChildAt(0);
		rb.setChecked(true);
		rb.setTextColor(getResources().getColor(R.color.collection_text_press));
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Tabs are found by child index (0 article, 1 rb_weibao, 2 product), so the layout
				// order must match these indexes and the ids tested below.
				RadioButton rbArticle = (RadioButton) group.getChildAt(0);
				RadioButton rbWeibao = (RadioButton) group.getChildAt(1);
				RadioButton rbProduct = (RadioButton) group.getChildAt(2);
				//设置默认颜色切换
					rbArticle.setTextColor(getResources().getColor(R.color.black));
					rbWeibao.setTextColor(getResources().getColor(R.color.black));
					rbProduct.setTextColor(getResources().getColor(R.color.black));
				//选择颜色切换
				if (checkedId == R.id.rb_article) {
					rbArticle.setTextColor(getResources().getColor(R.color.collection_text_press));
					// A list that loaded and came back empty shows the no-collection guide image.
					// A null list, meaning no OK result yet, falls to the other branch and shows
					// the list view itself.
					if (articleList != null && articleList.size() == 0) {
						mArticleListView.setVisibility(View.GONE);
						ivGuide.setImageResource(R.drawable.article_weibao_no_collection_guid);
						ivGuide.setVisibility(View.VISIBLE);
					} else {
						mNewsListView.setVisibility(View.GONE);
						mArticleListView.setVisibility(View.VISIBLE);
						mShopProductListView.setVisibility(View.GONE);
						ivGuide.setVisibility(View.GONE);
					}
				} else if (checkedId == R.id.rb_weibao) {
					rbWeibao.setTextColor(getResources().getColor(R.color.collection_text_press));
					if (newsList != null && newsList.size() == 0) {
						mNewsListView.setVisibility(View.GONE);
						ivGuide.setImageResource(R.drawable.article_weibao_no_collection_guid);
						ivGuide.setVisibility(View.VISIBLE);
					} else {
						mNewsListView.setVisibility(View.VISIBLE);
						mArticleListView.setVisibility(View.GONE);
						mShopProductListView.setVisibility(View.GONE);
						ivGuide.setVisibility(View.GONE);
					}
				} else {
					rbProduct.setTextColor(getResources().getColor(R.color.collection_text_press));
					if (products != null && products.size() == 0) {
						mShopProductListView.setVisibility(View.GONE);
						ivGuide.setImageResource(R.drawable.shop_item_no_collection_guid);
						ivGuide.setVisibility(View.VISIBLE);
					} else {
						mNewsListView.setVisibility(View.GONE);
						mArticleListView.setVisibility(View.GONE);
						mShopProductListView.setVisibility(View.VISIBLE);
						ivGuide.setVisibility(View.GONE);
					}
				}
			}
		});
		// Order matters: initNightModel styles mArticleListView, which exists only after
		// initArticleList has run.
		initNewsList();
		initArticleList();
		initShopItemList();
		initNightModel();
	}

	private void initNewsList() {
		// Starts hidden. It is shown when a replace-mode result arrives while rb_weibao is
		// checked, or when that tab is selected.
		mNewsListView = (ListView) findViewById(R.id.lv_news);
		mNewsListView.setVisibility(View.GONE);
		mNewsListView.addFooterView(footer);
		mNewsAdapter = new NewsAdapter(context);
		mNewsListView.setAdapter(mNewsAdapter);
		mNewsListView.setOnItemClickListener(newsOnItemClickListener);
		mNewsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page only when scrolling stops with the last row (the footer
				// included) in view and the last response reported pages left; the page number
				// is taken from the response, so a skipped or failed request does not move it on.
				if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && newsCanLoadMore == true) {
					doRetrieveNews(newsCurrentPage + 1, newsSearchId, newsSincetime);
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});
		// First load asks for page 1 with search id 0 and an empty since time, the same arguments
		// every reload uses; isRefresh starts true, so the result replaces.
		doRetrieveNews(1, 0, "");
	}

	private void initShopItemList() {
		if (loadingDialog == null) {
			loadingDialog = Utility.createLoadingDialog(context, "加载中...");
		}
		loadingDialog.show();
		mShopProductListView = (MultiColumnPullToRefreshListView) findViewById(R.id.list);
		mShopProductListView.addFooterView(mFooter);
		mShopProductListView.setVisibility(View.GONE);
		productAdapter = new ShopProductAdapter(context);
		mShopProductListView.setAdapter(productAdapter);
		mShopProductListView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = parent.getAdapter();
				Object obj = adapter.getItem(position);
				// Only Product items open the detail screen; request code 2 is the one
				// onActivityResult maps back to a product reload.
				if (obj instanceof Product) {
					Product product = (Product) obj;
					Intent intent = new Intent(context, ShopProductActivity.class);
					intent.putExtra("product", product);
					context.startActivityForResult(intent, 2);
				}
			}
		});

		mShopProductListView.setOnRefreshListener(new MultiColumnPullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Switches to replace mode before reloading page 1, so the result clears products
				// and refreshes the adapter instead of appending.
				isRefresh = true;
				if (mShopProductListView.getFooterViewsCount() > 0) {
					mShopProductListView.removeFooterView(footer);
				}
				doRetrieveProduct(1, 0, "");
			}
		});
		doRetrieveProduct(1, 0, "");
	}

	private void doRetrieveProduct(int page, int searchid, String sincetime) {
		// Starts a task only when none is running; a request made while one runs is dropped, not
		// queued.
		if (mProductTask == null || mProductTask.getStatus() != AsyncTask.Status.RUNNING) {
			mProductTask = new CollectionProductTask(context);
			TaskParams params = new TaskParams();
			params.put("p", page);
			params.put("sid", searchid);
			params.put("st", sincetime);
			mProductTask.setListener(mProductTaskListener);
			mProductTask.execute(params);
		}
	}

	/**
	 * products, articleList and newsList are static, so their contents outlive this activity
	 * instance. The tab listener tests them for null and emptiness.
	 */
	private static ArrayList<Product> products;
	private ShopProductAdapter productAdapter;
	GenericTask mProductTask;
	private TaskListener mProductTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			super.onPreExecute(task);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			TaskResultHandler.handerMessage(context, result);
			CollectionProductTask pt = (CollectionProductTask) task;
			// On a failed result nothing is merged, but onRefreshComplete below still ends the
			// pull-to-refresh state.
			if (TaskResult.OK.equals(result)) {
				// The first OK result copies the page into a new list; later ones clear it in
				// replace mode and then append. The adapter gets only the new page: refresh
				// replaces its rows, loadMore appends them.
				if (products == null) {
					products = new ArrayList<Product>(pt.getProducts());
				} else {
					if (isRefresh) {
						products.clear();
					}
					products.addAll(pt.getProducts());
				}
				if (isRefresh) {
					productAdapter.refresh(pt.getProducts());
					isRefresh = false;
				} else {
					productAdapter.loadMore(pt.getProducts());
				}
			}
			mShopProductListView.onRefreshComplete();
		}

		@Override
		public String getName() {
			return "ArticleTask";
		}
	};

	private void initArticleList() {
		if (loadingDialog == null) {
			loadingDialog = Utility.createLoadingDialog(context, "加载中...");
		}
		loadingDialog.show();
		mArticleListView = (ListView) findViewById(R.id.lv_article);
		mArticleListView.addFooterView(articleFooter);
		mArticleListView.setVisibility(View.GONE);
		mArticleAdapter = new ArticleAdapter(context);
		mArticleListView.setAdapter(mArticleAdapter);
		mArticleListView.setOnItemClickListener(articleOnItemClickListener);
		mArticleListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && articleCanLoadMore == true) {
					doRetrieveArticle(articleCurrentPage + 1, articleSearchId, articleSincetime);
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});

		mArticleListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			Dialog dialog;

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View v, final int position, long arg3) {
				// Confirming reads and removes the adapter index, which is the position minus the
				// header count; e.g. position 3 with one header is index 2. The article is read
				// before removal so delCollection sees the removed item.
				dialog = Utility.createConfirmDialog(context, "取消收藏?", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						article = mArticleAdapter.getArticles().get(position - mArticleListView.getHeaderViewsCount());
						delCollection();
						mArticleAdapter.remove(position - mArticleListView.getHeaderViewsCount());
						dialog.dismiss();
					}
				});
				return false;
			}
		});
		doRetrieveArticle(1, 0, "");
	}

	private void initNightModel() {
	 	//背景模式切换
		if (Preferences.isNightModel()) {
			findViewById(R.id.collection_layout).setBackgroundColor(getResources().getColor(R.color.night_bg));
			mArticleListView.setBackgroundColor(getResources().getColor(R.color.night_bg));
			mArticleListView.setDivider(getResources().getDrawable(R.drawable.divider_line_night));
			mArticleListView.setSelector(getResources().getDrawable(R.color.selector_list_item_night));
		 } else {
			findViewById(R.id.collection_layout).setBackgroundResource(R.drawable.bg);
			mArticleListView.setBackgroundColor(getResources().getColor(R.color.white));
			mArticleListView.setDivider(getResources().getDrawable(R.drawable.divider_line));
			mArticleListView.setSelector(getResources().getDrawable(R.color.selector_list_item));
		}
	}

	private void delCollection() {
		// Skipped while an earlier delete runs. The request names the type article and the id of
		// the article field.
		if (mDelCollectionTask == null || mDelCollectionTask.getStatus() != AsyncTask.Status.RUNNING) {
			TaskParams params = new TaskParams();
			params.put("collection_type", "article");
			params.put("artid", article.getArticleId());
			mDelCollectionTask = new DelCollectionTask(context);
			mDelCollectionTask.setListener(mDelCollectionTaskListener);
			mDelCollectionTask.execute(params);
		}
	}

	GenericTask mDelCollectionTask;
	private TaskListener mDelCollectionTaskListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			DelCollectionTask act = (DelCollectionTask) task;
			// When the task reports the entry was not deleted, delCollection is called again for
			// the same article, subject to its running-task guard.
			if (!act.isDelete()) {
				delCollection();
			}
		}

		@Override
		public String getName() {
			return "DelCollectionTask";
		}
	};


	private static ArrayList<Article> articleList;

	/**
	 * Returns the same static list the article listener fills, not a copy; it is null until the
	 * first OK article result.
	 */
	public static ArrayList<Article> getArticles() {
		return articleList;
	}

	private TaskListener mAritcleTaskListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			try {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {
			}
			// A failed result hides the footer and leaves the paging state unchanged, so the next
			// idle scroll at the bottom requests the same page again.
			if (result != TaskResult.OK) {
				articleFooter.setVisibility(View.GONE);
				return;
			}
			ArticleCollectionListTask aclt = (ArticleCollectionListTask) task;
			if (articleList == null) {
				articleList = new ArrayList<Article>(aclt.getArticles());
			} else {
				if (isRefreshArticle) {
					articleList.clear();
				}
				articleList.addAll(aclt.getArticles());
			}
			// Paging comes from the response, not the request. With page 2 of 5,
			// articleCanLoadMore stays true and the next idle scroll at the bottom asks for page
			// 3.
			articleCurrentPage = aclt.getPage();
			articleTotalPage = aclt.getTotalpage();
			articleSearchId = aclt.getSearchid();
			articleSincetime = aclt.getSincetime();
			if (articleCurrentPage >= articleTotalPage) {
				articleCanLoadMore = false;
			} else {
				articleCanLoadMore = true;
			}
			// A replace-mode result sets visibility only while the article tab is checked, then
			// replaces the adapter rows. When no further page exists, it detaches the footer from
			// the list.
			if (isRefreshArticle) {
				if (rg.getCheckedRadioButtonId() == R.id.rb_article) {
					if (articleList.size() == 0) {
						mArticleListView.setVisibility(View.GONE);
						ivGuide.setVisibility(View.VISIBLE);
					} else {
						ivGuide.setVisibility(View.GONE);
						mArticleListView.setVisibility(View.VISIBLE);
					}
				}
				mArticleAdapter.refresh(aclt.getArticles());
				isRefreshArticle = false;
				if (!articleCanLoadMore) {
					mArticleListView.removeFooterView(articleFooter);
				}
			} else {
				// Append mode passes only the newly received page to the adapter.
				mArticleAdapter.add(aclt.getArticles());
			}
			// The article footer is hidden after every article result, including results for
			// load-more requests.
			articleFooter.setVisibility(View.GONE);
			try {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {
			}
		}

		@Override
		public String getName() {
			return "ArticleTask";
		}
	};

	private void doRetrieveArticle(int page, int searchId, String sincetime) {
		if (mArticleCollectionListTask == null || mArticleCollectionListTask.getStatus() != AsyncTask.Status.RUNNING) {
			// The footer's loading row is shown only for load-more requests, not for page-1
			// reloads.
			if (!isRefreshArticle) {
				articleFooter.setVisibility(View.VISIBLE);
			}
			TaskParams params = new TaskParams();
			params.put("p", page);
			params.put("sid", searchId);
			params.put("st", sincetime);
			// A fresh task object is built for every request, since an AsyncTask can be executed
			// only once.
			mArticleCollectionListTask = new ArticleCollectionListTask(context);
			mArticleCollectionListTask.setListener(mAritcleTaskListener);
			mArticleCollectionListTask.execute(params);
		}
	}

	private AdapterView.OnItemClickListener articleOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Adapter adapter = parent.getAdapter();
			Object obj = adapter.getItem(position);
			if (!(obj instanceof Article)) {
				return;
			}
			Article a = (Article) obj;
			ContentValues values = new ContentValues();
			// Marks the article as read in the Markread provider keyed by its id, inserting only
			// when isExists finds no row. The adapter is then refreshed so the row can redraw.
			values.put("_id", a.getArticleId() + "");
			values.put("isread", 1);
			if (!isExists(a.getArticleId())) {
				context.getContentResolver().insert(Weibao.Markread.CONTENT_URI, values);
			}
			mArticleAdapter.refresh();
			Intent intent = new Intent();
			// Type 4 opens SpecialActivity with the id and title. Any other type opens
			// ArticleActivity on a URL built from the id; both use request code 1.
			if (a.getType() == 4) {
				intent.setClass(context, SpecialActivity.class);
				intent.putExtra("artid", a.getArticleId());
				intent.putExtra("title", a.getTitle());
			} else {
				String url = HttpRequestHelper.getInstance(context).buildArticleUrl(a.getArticleId());
				intent.setClass(context, ArticleActivity.class);
				intent.setAction("ACTION.MMQ.BROWSER");
				intent.setData(Uri.parse(url));
				intent.putExtra("article", a);
			}
			startActivityForResult(intent, 1);
		}
	};

	private boolean isExists(long id) {
		String selection = "_id = " + id;
		Cursor c = context.getContentResolver().query(Weibao.Markread.CONTENT_ID_URI, null, selection, null, null);
		// The cursor is closed in finally, even after the count has been returned.
		try {
			return c.getCount() != 0;
		} finally {
			c.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Detail screens ask for a reload through the boolean extra refreshList; no data or false
		// leaves every list as it is. Request codes match the launchers: 0 news, 1 article, 2
		// product.
		if (data != null) {
			boolean refreshList = data.getBooleanExtra("refreshList", false);
			if (refreshList) {
				if (loadingDialog == null) {
					loadingDialog = Utility.createLoadingDialog(context, "加载中...");
				}
				loadingDialog.show();
				// Codes 0 and 2 both set the shared isRefresh before their page-1 reload.
				if (requestCode == 0) {
					isRefresh = true;
					doRetrieveNews(1, 0, "");
				} else if (requestCode == 1) {
					isRefreshArticle = true;
					doRetrieveArticle(1, 0, "");
				} else if (requestCode == 2) {
					isRefresh = true;
					doRetrieveProduct(1, 0, "");
				}
			}
		}
	}


	private static ArrayList<News> newsList;
	private AdapterView.OnItemClickListener newsOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Adapter adapter = parent.getAdapter();
			Object obj = adapter.getItem(position);
			// Opens NewsActivity with the item and type "collection", using request code 0 so a
			// refreshList reply reloads the news list.
			if (obj instanceof News) {
				News news = (News) obj;
				Intent intent = new Intent(context, NewsActivity.class);
				intent.putExtra("news", news);
				intent.putExtra("type", "collection");
				startActivityForResult(intent, 0);
			}
		}
	};

	private TaskListener mNewsTaskListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			try {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {
			}
			// Like the article listener, news results change list state only on OK; the footer
			// handling below still runs on failure.
			if (result == TaskResult.OK) {
				NewsCollectionListTask nclt = (NewsCollectionListTask) task;
				if (newsList == null) {
					newsList = new ArrayList<News>(nclt.getNewss());
				} else {
					if (isRefresh) {
						newsList.clear();
					}
					newsList.addAll(nclt.getNewss());
				}
				// Same response-driven paging as the article listener; newsCanLoadMore gates the
				// scroll listener's next request.
				newsCurrentPage = nclt.getPage();
				newsTotalPage = nclt.getTotalPage();
				newsSearchId = nclt.getSearchId();
				newsSincetime = nclt.getSincetime();
				if (newsCurrentPage >= newsTotalPage) {
					newsCanLoadMore = false;
				} else {
					newsCanLoadMore = true;
				}
				// In replace mode the adapter's rows are swapped and visibility is set only while
				// rb_weibao is checked; otherwise only the new page is appended.
				if (isRefresh) {
					if (rg.getCheckedRadioButtonId() == R.id.rb_weibao) {
						if (newsList.size() == 0) {
							mNewsListView.setVisibility(View.GONE);
							ivGuide.setVisibility(View.VISIBLE);
						} else {
							ivGuide.setVisibility(View.GONE);
							mNewsListView.setVisibility(View.VISIBLE);
						}
					}
					mNewsAdapter.refresh(nclt.getNewss());
					isRefresh = false;
				} else {
					mNewsAdapter.addNews(nclt.getNewss());
				}
			}
			// Runs on success and failure alike. newsTotalPage starts at 0, so a failed first load
			// removes the footer, as does a single page of results (total 1).
			footer.setVisibility(View.GONE);
			if (newsTotalPage <= 1 && mNewsListView.getFooterViewsCount() >= 1) {
				mNewsListView.removeFooterView(footer);
			}
		}

		@Override
		public String getName() {
			return "NewsTask";
		}
	};

	private void doRetrieveNews(int page, int searchId, String sincetime) {
		if (mNewsCollectionListTask == null || mNewsCollectionListTask.getStatus() != AsyncTask.Status.RUNNING) {
			// Same single-task guard and load-more-only footer as doRetrieveArticle.
			if (!isRefresh) {
				footer.setVisibility(View.VISIBLE);
			}
			TaskParams params = new TaskParams();
			// News paging values are sent as strings; the article and product requests put them as
			// ints.
			params.put("p", String.valueOf(page));
			params.put("sid", String.valueOf(searchId));
			params.put("st", sincetime);
			mNewsCollectionListTask = new NewsCollectionListTask(context);
			mNewsCollectionListTask.setListener(mNewsTaskListener);
			mNewsCollectionListTask.execute(params);
		}
	}

	/**
	 * Kept between calls so the do-retrieve methods can check whether the previous task is still
	 * running.
	 */
	private NewsCollectionListTask mNewsCollectionListTask;
	private ArticleCollectionListTask mArticleCollectionListTask;

}
