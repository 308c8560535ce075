// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (no registry serves ShareSDK). It signs in
// without network: authorize() stores a token of its own in the platform's PlatformDb; share()
// keeps what was shared in SHARED, where a test can read it. Listeners are answered on the main thread.
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Platform {

	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_SHARE = 9;

	/** Every share made through any platform, oldest first. */
	public static final List<Shared> SHARED = new CopyOnWriteArrayList<Shared>();

	private static final AtomicInteger COUNTER = new AtomicInteger();
	/** Lifetime of a stand-in token, in seconds. */
	private static final long TOKEN_LIFETIME = 30L * 24 * 60 * 60;

	private final String name;
	private final PlatformDb db;
	private PlatformActionListener listener;

	protected Platform(Context context, String name) {
		this.name = name;
		this.db = new PlatformDb(context, name);
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		return db.isValid();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * permissions is ignored in this stub, unlike ShareSDK, where it names the access requested
	 * during authorization.
	 */
	public void authorize(String[] permissions) {
		int n = COUNTER.incrementAndGet();
		db.putToken("standin-token-" + name + "-" + n);
		db.putUserId(name + "-user-" + n);
		db.put("nickname", name + " user " + n);
		db.putExpiresIn(TOKEN_LIFETIME);
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", db.getUserId());
		res.put("nickname", db.get("nickname"));
		complete(ACTION_AUTHORIZING, res);
	}

	public void removeAccount() {
		db.removeAccount();
	}

	public void share(ShareParams params) {
		SHARED.add(new Shared(name, params));
		HashMap<String, Object> res = new HashMap<String, Object>();
		// The id is only the number of shares recorded so far. ShareSDK reports what the
		// platform's own service returned.
		res.put("id", String.valueOf(SHARED.size()));
		res.put("text", params.text);
		complete(ACTION_SHARE, res);
	}

	private void complete(final int action, final HashMap<String, Object> res) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onComplete(Platform.this, action, res);
			}
		});
	}

	public static class ShareParams {
		public String text;
		public String imagePath;
		public String imageUrl;
		public Bitmap imageData;
		public String title;
		public String titleUrl;
		public String comment;
		public String url;
		public int shareType;
	}

	/** One share: the platform's name and the params it was given. */
	public static final class Shared {
		public final String platform;
		public final ShareParams params;

		Shared(String platform, ShareParams params) {
			this.platform = platform;
			this.params = params;
		}
	}
}
