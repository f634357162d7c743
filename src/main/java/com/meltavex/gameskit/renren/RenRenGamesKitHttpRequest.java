/*
 * Sends statistics reports as HTTP GET requests on a small thread pool owned by each instance, and
 * delivers the outcome to a callback on the main thread. Each report URL is a base address, chosen
 * by production or test mode, followed by a page name indexed by report type. sendRequest holds
 * the callback only weakly and checks it before the network call and again before posting, so a
 * released or invalid callback receives nothing. The request item carries the URL in and carries
 * the response text or the error back out.
 */
package com.meltavex.gameskit.renren;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Http 请求
 *
 */
public class RenRenGamesKitHttpRequest {

	private static final String RENRENGAMESKIT_REPORT_DOMAIN_URL = "http://stats.example/";
	private static final String RENRENGAMESKIT_REPORT_DOMAIN_URL_TEST = "http://staging.example/ane/log/";
	public static final int RENRENGAMESKIT_LAUNCH_REPORT = 1;
	public static final int RENRENGAMESKIT_LOGIN_REPORT = 2;
	public static final int RENRENGAMESKIT_END_REPORT = 3;
	public static String[] renrengameskit_http_requests = {"run_ane.html", "login_ane.html", "end_ane.html"};

	/**
	 * 根据type获得汇报url,
	 * @param reportType
	 * @param isProduction
	 * @return
	 */
	public static String getReportURL(int reportType, boolean isProduction) {
		// Types start at 1: type 2 in production gives the production base plus "login_ane.html".
		// Zero, negative values and values above the page count return null.
		if (reportType > 0 && reportType <= renrengameskit_http_requests.length) {
			return ((isProduction ? RENRENGAMESKIT_REPORT_DOMAIN_URL : RENRENGAMESKIT_REPORT_DOMAIN_URL_TEST) + renrengameskit_http_requests[reportType - 1]);
		}
		return null;
	}

	public static boolean checkValidWithUrl(String theUrl) {
		if (theUrl != null && theUrl.length() > 0) {
			// This is only a prefix check against the two base addresses; the page name is not
			// examined.
			return  (theUrl.startsWith(RENRENGAMESKIT_REPORT_DOMAIN_URL) || theUrl.startsWith(RENRENGAMESKIT_REPORT_DOMAIN_URL_TEST)); 
		}
		return false;
	}

	private final Handler uiHandler;

	/**
	 * 线程池配置: 2个核心线程，最多3个线程，空闲5秒自动回收
	 */
	private final BlockingQueue<Runnable> sPoolRequestQueue =
            new LinkedBlockingQueue<Runnable>(3);
	private final ThreadFactory sRequestThreadFactory = new ThreadFactory() {
		//原子Integer，线程安全
        private final AtomicInteger mRequestCount = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RenRenGamesKit Request Async #" + mRequestCount.getAndIncrement());
            // The counter is reset once it reaches 10000 after an increment, so the thread named
            // #9999 is followed by #1.
            if (mRequestCount.get() >= 10000) {
            	//重置这个计数器
            	mRequestCount.set(1);
            }
            thread.setDaemon(false); //非守护线程
            return thread;
        }
    };

    /**
     * 线程池
     */
    private final ExecutorService requestExecutor = new ThreadPoolExecutor(
    		//核心线程2个
            2,
            //总共线程3个
            3,
            //线程存活时间
            5L,
            TimeUnit.SECONDS,
            //阻塞的Queue
            sPoolRequestQueue,
            //具体工厂
            sRequestThreadFactory,
            //线程队列满时丢弃最旧的任务
            new ThreadPoolExecutor.DiscardOldestPolicy());

	public RenRenGamesKitHttpRequest(Context context) {
		if (context != null) {
			// Callbacks are posted to the main looper so they run on the UI thread. Without a
			// Context the Handler binds to the calling thread's looper, so that thread must have
			// one.
			uiHandler = new Handler(context.getMainLooper());
		} else {
			uiHandler = new Handler();
		}
	}

	/**
	 * 检测弱引用状态，引用已释放或callback失效时返回true
	 * @param theWeakReference
	 * @return
	 */
	private boolean checkCallbackState(WeakReference<RenRenGamesKitNetworkCallback> theWeakReference) {
		RenRenGamesKitNetworkCallback callback = theWeakReference.get();
		// A result of true means the task should be skipped, because the callback was collected or
		// reports itself invalid.
		return (callback == null || !callback.isValid());
	}

	/**
	 * request执行方法
	 * @param requestItemParam
	 * @param networkCallback
	 */
	public void sendRequest(final RenRenGamesKitHttpRequestItem requestItemParam, RenRenGamesKitNetworkCallback networkCallback) {

		// The weak reference keeps a queued or running request from holding the callback alive.
		final WeakReference<RenRenGamesKitNetworkCallback> cb = new WeakReference<RenRenGamesKitNetworkCallback>(networkCallback);

		// The pool has two core threads, a queue of three and a maximum of three threads. A sixth
		// pending task starts the third thread, and once three tasks run and three wait, the
		// oldest waiting report is dropped. Only the thread above the core count is reclaimed
		// after 5 idle seconds.
		requestExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// This check runs before the network call, so a dropped callback costs no request.
				if (checkCallbackState(cb)) {
					return;
				}
				try {
					String theConnResult = getRequestConnection(requestItemParam.getTheURL(), null);
					if (theConnResult != null) {
						requestItemParam.setSuccessMsg(theConnResult);
						doCallback(cb, requestItemParam, true);
					} else {
						requestItemParam.setFailError(new IllegalArgumentException("汇报失败，可能是参数错误"));
						doCallback(cb, requestItemParam, false);
					}
				} catch (Throwable e) {
					// Any failure ends in onFailure with that error stored on the item, including
					// HTTP error statuses that getInputStream raises as IOException.
					requestItemParam.setFailError(e);
					doCallback(cb, requestItemParam, false);
				}
			}
		});

	}

	/**
	 * connect回调
	 * @param theWeakReference
	 * @param successItem
	 * @param isSuccess
	 */
	private void doCallback(WeakReference<RenRenGamesKitNetworkCallback> theWeakReference, final RenRenGamesKitHttpRequestItem successItem, final boolean isSuccess) {
		RenRenGamesKitLogUtils.i("");
		final RenRenGamesKitNetworkCallback internal = theWeakReference.get();
		// The callback is checked again because it may have been released or invalidated while the
		// request ran.
		if (internal != null && internal.isValid()) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isSuccess) {
						internal.onSuccess(successItem);
					} else {
						internal.onFailure(successItem);
					}
				}
			});
			return;
		}
		RenRenGamesKitLogUtils.i("弱引用释放或者Callback失效");
	}

	/**
	 * 执行Http Get 请求
	 * @param httpUrl
	 * @param _params
	 * @return
	 */
	private String getRequestConnection(String httpUrl, HashMap<String, String> _params) throws Throwable {

		HttpURLConnection connection = null;
		InputStream inputStream = null;
		BufferedReader reader = null;
		StringBuilder retStr = new StringBuilder("");

		Exception theException = null;

		try {

			URL url = new URL(httpUrl);
			connection = (HttpURLConnection) url.openConnection();
			// The connection gets up to 8 s to connect and 10 s between reads, and a timeout ends
			// as a failed report.
			connection.setConnectTimeout(8 * 1000);
			connection.setReadTimeout(10 * 1000);
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.connect();
			//获取HTTP返回信息
			inputStream = connection.getInputStream();

			reader = new BufferedReader(new InputStreamReader(inputStream));

			String lines = null;
			// readLine drops line breaks, so a body of several lines comes back joined into one
			// string.
			while ((lines = reader.readLine()) != null) {
				retStr.append(lines);
			}

		} catch (Exception e) {
			RenRenGamesKitLogUtils.e(e);
			theException = e;
		} finally {
			// Errors from closing are only logged, so the caller sees only the request's own
			// exception, if any.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					RenRenGamesKitLogUtils.e(e);
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					RenRenGamesKitLogUtils.e(e);
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (theException != null) {
			throw theException;
		}
		return retStr.toString();
	}
	
}
