/*
 * Reports the carrier name, the network type, and connectivity at two levels. isNetworkConnection
 * synchronously checks the local mobile and Wi-Fi state. isInternetConnection checks real
 * reachability in the background: on a shared pool it sends a one-byte Range request for ping.html
 * on the configured API server through one shared OkHttp client, and reports true only for HTTP
 * 206. The listener is called on the pool thread, not the caller's thread. The client, pool and
 * request are all created once and reused.
 */
package com.zalrotia.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zalrotia.sdk.beans.ConnectionInfo;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.HttpURLConnection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkUtils
{
	public static String getCarrierName(Context ctx)
	{
		String carrierName;

		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			// The operator name can be empty, for example when no network is registered.
			carrierName = manager.getNetworkOperatorName();
		}
		else carrierName = null;

		return carrierName;
	}

	public final static String getNetworkType(Context ctx)
	{
		ConnectionInfo connectionInfo = CommonUtils.getConnectionInfo(ctx);
		return connectionInfo.getmTypeNetwork();
	}

	public static boolean isNetworkConnection(Context ctx)
	{
		// get Connectivity Manager object to check connection

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Returns true if either the mobile or the Wi-Fi network is connected. Other transports
		// are not checked and count as not connected.
		return (mobileNetwork != null && mobileNetwork.isConnected() || wifiNetwork != null && wifiNetwork.isConnected());
	}

	/**
	 * The default timeout is 15 seconds, passed on as milliseconds.
	 */
	public static void isInternetConnection(final OnIsInternetConnectionListener onIsInternetConnectionListener)
	{
		isInternetConnection(onIsInternetConnectionListener, 15000);
	}

	public static void isInternetConnection(final OnIsInternetConnectionListener onIsInternetConnectionListener, final int timeout)
	{
		getPingThreadPoolExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The timeouts are set on the shared client, so each call's value also holds for
				// later requests until another call sets it.
				sPingClient.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
				sPingClient.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
				sPingClient.setWriteTimeout(timeout, TimeUnit.MILLISECONDS);
				try
				{
					Response response = sPingClient.newCall(getPingHttpRequest()).execute();
					// 206 Partial Content is the answer the Range header asks for. A server that
					// ignores Range and answers 200 is reported as false.
					if (response.code() == HttpURLConnection.HTTP_PARTIAL)
						onIsInternetConnectionListener.onComplete(true);
					else
						onIsInternetConnectionListener.onComplete(false);
				}
				catch (Exception e)
				{
					// Every failure, such as a timeout, a DNS error or no route, is reported as
					// false rather than thrown.
					e.printStackTrace();
					onIsInternetConnectionListener.onComplete(false);
				}
			}
		});
	}

	private static OkHttpClient sPingClient = new OkHttpClient();
	private static ThreadPoolExecutor sPingThreadPoolExecutor;
	private static Request sPingRequest;

	public interface OnIsInternetConnectionListener
	{
		void onComplete(boolean status);
	}

	private static ThreadPoolExecutor getPingThreadPoolExecutor()
	{
		// The pool has one core thread and a queue of five. Extra threads, up to five in all,
		// start only once the queue is full. With all five threads busy and five tasks queued,
		// execute rejects further checks with an exception.
		if (sPingThreadPoolExecutor == null)
			sPingThreadPoolExecutor = new ThreadPoolExecutor(1, 5, 0L,
					TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(5));
		return sPingThreadPoolExecutor;
	}

	private static Request getPingHttpRequest()
	{
		if (sPingRequest == null)
			sPingRequest = new Request.Builder().url(CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server + "/ping.html").header("Range", "bytes=0-0").cacheControl(new CacheControl.Builder().noCache().build()).build();
		return sPingRequest;
	}
}
