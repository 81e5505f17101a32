/*
 * Records snapshots of pending uploads against network state and turns them into a text report.
 * Each updateStatistic call appends one row with the total UploadFiles count and whether the
 * active network is Wi-Fi or mobile. buildStatisticReport reads all rows back as tab-separated
 * text, and clear deletes them all.
 */
package com.zalrotia.sdk.db.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Table(name = "offline_upload_statistic", id = "_id")
public class OfflineUploadStatistic extends Model {
	@Column(name = "is_wifi_available")
	private boolean isWifiAvailable;

	@Column(name = "is_mobile_available")
	private boolean isMobileAvailable;

	@Column(name = "file_total")
	private int fileCounter;

	@Column(name = "timestamp")
	private Date timestamp;

	public static void clear(){
		new Delete().from(OfflineUploadStatistic.class).execute();
	}

	/**
	 * Counts every UploadFiles row, not just those of one claim or user.
	 */
	public static void updateStatistic(Context context){
		final int uploadFileCount = new Select()
				.from(UploadFiles.class).count();

		/* Getting network info, get wifi and mobile status*/
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// With no active network, or one that is neither connected nor connecting, both flags stay
		// false; any active type other than Wi-Fi or mobile also leaves both false.
		boolean isConnected = networkInfo != null
				&& networkInfo.isConnectedOrConnecting();

		boolean isMobileAvailable = false;
		boolean isWifiAvailable = false;

		if(isConnected){
			isMobileAvailable = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
			isWifiAvailable = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		}

		OfflineUploadStatistic statistic = new OfflineUploadStatistic();
		statistic.timestamp = new Date();
		statistic.isMobileAvailable = isMobileAvailable;
		statistic.isWifiAvailable = isWifiAvailable;
		statistic.fileCounter = uploadFileCount;
		statistic.save();
	}

	/**
	 * Writes one header line, then one line per row in query order, since the select has no ORDER
	 * BY. An empty table yields only the header, and booleans print as true or false.
	 */
	public static String buildStatisticReport(){
		StringBuilder stringBuilder = new StringBuilder();
		List<OfflineUploadStatistic> statistics = new Select().from(OfflineUploadStatistic.class).execute();

		stringBuilder.append("Time")
				.append("\t")
				.append("isWifiAvailable")
				.append("\t")
				.append("isMobileAvailable")
				.append("\t")
				.append("fileCounter")
				.append("\n");

		for(OfflineUploadStatistic item : statistics){
			// Timestamps print as day/month/year with 24-hour time in US locale, with a new
			// formatter built for each row.
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
			stringBuilder.append(formatter.format(item.timestamp))
					.append("\t")
					.append(item.isWifiAvailable)
					.append("\t")
					.append(item.isMobileAvailable)
					.append("\t")
					.append(item.fileCounter)
					.append("\n");
		}

		return stringBuilder.toString();
	}
}
