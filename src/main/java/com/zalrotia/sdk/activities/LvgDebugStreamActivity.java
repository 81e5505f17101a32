/*
 * Extends the streaming screen with a debug panel. Text fields show bitrate, Wi-Fi level, stream
 * state, quality and heartbeat values delivered by EventDebugLog events, and a list shows log
 * messages. A settings box holds spinners that write frame size, frame rate, simulated network
 * error and error frequency into CommonSingleton and its debug object. init uses views found in
 * initViews, so initViews must run first, and initListeners wires the buttons. Other buttons email
 * a logcat dump, send a manual report, or scan media folders in a submitted task to build debug
 * claims and upload rows.
 */
package com.zalrotia.sdk.activities;

import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalrotia.sdk.LogsAdapter;
import com.zalrotia.sdk.R;
import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.helpers.CameraHelper;
import com.zalrotia.sdk.log.debug.NetworkError;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.SendEmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LvgDebugStreamActivity extends LvgStreamActivity{

    private ListView lLogs;
    private Button btnLogs;
    private Button btnSettings;
    private Button btnSendLog;
    private Button btnGenUploadFileList;
    private Button btnClose;
    private Button btnSendEmailReport;

    private TextView tvWifiSignal;
    private TextView tvCurrentQuality;
    private TextView tvBitrate;
    private TextView tvStreamState;
    private TextView tvHeartbeatDuration;
    private TextView tvHeartbeatStatus;

    private LinearLayout llDebug;

    private View vLog;
    private View mSettingsView;

    private Spinner mVideoResSpinner;
    private Spinner mFpsSpinner;
    private Spinner mNetworkErrorSpinner;
    private Spinner mNetworkFrequencySpinner;

    private CheckBox mUseSettings;

    /**
     * Backing list of mLogsAdapter. VALUE_MESSAGE events append to it, and it lives only as long
     * as the activity.
     */
    private List<String> mLogs;
    private LogsAdapter mLogsAdapter;

    @Override
    protected void initViews() {
        super.initViews();
        vLog = findViewById(R.id.logs_box);

        tvHeartbeatDuration = (TextView) findViewById(R.id.heartbeat);
        tvHeartbeatStatus = (TextView) findViewById(R.id.heartbeat_status_result);
        tvWifiSignal = (TextView) findViewById(R.id.wifi_level);
        tvCurrentQuality = (TextView) findViewById(R.id.stream_quality);
        tvStreamState = (TextView) findViewById(R.id.stream_status);
        tvBitrate = (TextView) findViewById(R.id.bitrate_value);

        lLogs = (ListView) findViewById(R.id.logs_list);

        mSettingsView = findViewById(R.id.settings_box);
        mUseSettings = (CheckBox) findViewById(R.id.use_settings);

        btnLogs = (Button)findViewById(R.id.show_logs_btn);
        btnSettings = (Button)findViewById(R.id.settings_btn);
        btnSendLog =(Button)findViewById(R.id.btnSendLog);

        mVideoResSpinner = (Spinner) findViewById(R.id.video_resolution);
        mFpsSpinner = (Spinner) findViewById(R.id.fps);
        mNetworkErrorSpinner = (Spinner) findViewById(R.id.network);
        mNetworkFrequencySpinner = (Spinner) findViewById(R.id.network_frequency_spinner);

        llDebug = (LinearLayout) findViewById(R.id.llDebug);
        btnGenUploadFileList = (Button) findViewById(R.id.btnGenUploadFileList);
        btnSendEmailReport = (Button) findViewById(R.id.btnSendEmailReport);
        btnClose = (Button) findViewById(R.id.btnClose);
    }

    @Override
    protected void init() {
        super.init();

        mLogs = new ArrayList<>();
        // In production the settings, logs and send-log buttons become INVISIBLE rather than GONE,
        // so they still keep their space in the layout.
        setDebugButtonVisibility((CommonSingleton.getInstance().isProduction()) ? View.INVISIBLE : View.VISIBLE);

        mLogsAdapter = new LogsAdapter(LvgDebugStreamActivity.this, mLogs);
        lLogs.setAdapter(mLogsAdapter);

        // Each spinner helper builds its adapter and also sets its selection listener, which
        // writes the choice back into the shared settings.
        initRes();
        initFps();
        initNetworkTesting();
        initErrorFrequency();
    }

    private void setDebugButtonVisibility(int visibility) {
        btnSettings.setVisibility(visibility);
        btnLogs.setVisibility(visibility);
        btnSendLog.setVisibility(visibility);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        btnLogs.setOnClickListener(new ShowLogTreyListener());
        btnSettings.setOnClickListener(new SettingsClickListener());
        btnSendLog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // logcat -d dumps the current log buffer and exits, so the read loop below
                    // ends when the stream reaches its end.
                    Process process = Runtime.getRuntime().exec("logcat -d");
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    StringBuilder log = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        log.append(line).append("\n");
                    }
                    bufferedReader.close();
                    process.destroy();
                    File path = getApplicationContext().getFilesDir();
                    File file = new File(path, "log.txt");
                    // The dump goes to log.txt in the app's files folder. Opening the stream
                    // replaces the file from any earlier send.
                    FileOutputStream stream = new FileOutputStream(file);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
                    try {
                        outputStreamWriter.write(log.toString());
                    }
                    finally {
                        outputStreamWriter.close();
                    }
                    // The file is attached to an email marked CRITICAL. Any IOException from
                    // running logcat, reading its output or writing the file skips this step and
                    // shows the failure toast.
                    SendEmail.sendTO(LvgDebugStreamActivity.this, SendEmail.Result.CRITICAL, "Get Log from device", "",  file);
                    Toast.makeText(LvgDebugStreamActivity.this, "success.. log is sent", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(LvgDebugStreamActivity.this, "failure.. log is not sent", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close only hides the settings box. Values already chosen stay in
                // CommonSingleton.
                mSettingsView.setVisibility(View.GONE);
            }
        });

        btnGenUploadFileList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds debug claims and upload entries from the media folders on the device
                CommonSingleton.submit(new Runnable() {
                    @Override
                    public void run() {

                        // This media file is used only to find the video folder. Each subfolder of
                        // that folder's parent is then treated as one claim.
                        File outputFile = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO);

                        // With no output path, the task ends without building anything.
                        if (outputFile == null) {
                            return;
                        }

                        File videoFolderFile = outputFile.getParentFile();
                        if (videoFolderFile != null) {
                            File[] claimFolders = videoFolderFile.listFiles();
                            for (File file : claimFolders) {
                                // Plain files beside the claim folders are skipped.
                                if (file.isDirectory()) {
                                    int photoQuantity = 0;
                                    int videoQuantity = 0;
                                    // The expected layout is one claim folder holding a photos
                                    // folder and a videos folder, and the videos folder holds
                                    // videos.json.
                                    File photoFolder = new File(file.getAbsolutePath() + "/photos");
                                    File[] photos = photoFolder.listFiles();
                                    if (photoFolder.exists()) {
                                        // The photo count is every entry in the photos folder,
                                        // whatever kind of file it is.
                                        photoQuantity = photos.length;
                                    }
                                    File videoFolder = new File(file.getAbsolutePath() + "/videos");
                                    videoFolder.listFiles();
                                    if (videoFolder.exists()) {
                                        File jsonFile = new File(videoFolder.getAbsolutePath() + "/videos.json");
                                        if (jsonFile.exists()) {
                                            try {
                                                byte[] jsonData = Files.toByteArray(jsonFile);
                                                String jsonString = new String(jsonData);
                                                // A JSON file that cannot be read or parsed, or
                                                // has no videos, leaves videoQuantity at 0, so no
                                                // video rows are built for that folder.
                                                JSONFile jf = new Gson().fromJson(jsonString, JSONFile.class);
                                                if (jf != null && jf.videos != null) {
                                                    videoQuantity = jf.videos.length;
                                                }
                                            } catch (IOException | JsonParseException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // The claim is created first, with the counts from the scan.
                                    // For example, 3 photos and a videos.json listing 2 videos
                                    // give createDebugClaim with 2 videos and 3 photos. The video
                                    // count is the number of JSON entries even if some of the
                                    // listed files are missing.
                                    Claims claims = Claims.createDebugClaim(getApplicationContext(), "Auto upload", videoQuantity, photoQuantity);
                                    int photoCounter = 0;

                                    if (photoQuantity > 0) {
                                        for (File photo : photos) {
                                            // Photos always get a duration of 0.
                                            UploadFiles.createDebugUploadFiles(getApplicationContext(), claims, UploadFiles.TYPE_PHOTO, photo, 0);
                                            Log.d("Auto upload", "Photo file create");
                                            photoCounter++;
                                            // The counter resets after passing 20, so progress is
                                            // posted and the task sleeps 2 seconds once every 21
                                            // photos. For example, 50 photos pause after the 21st
                                            // and the 42nd.
                                            if (photoCounter > 20) {
                                                photoCounter = 0;
                                                EventUpdateUI.postUploadFileProgress();
                                                try {
                                                    Thread.sleep(2000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                    if (videoQuantity > 0) {
                                        // videos.json is read and parsed again here to get each
                                        // entry's file name and duration.
                                        File jsonFile = new File(videoFolder.getAbsolutePath() + "/videos.json");
                                        if (jsonFile.exists()) {
                                            try {
                                                byte[] jsonData = Files.toByteArray(jsonFile);
                                                String jsonString = new String(jsonData);
                                                JSONFile jf = new Gson().fromJson(jsonString, JSONFile.class);
                                                for (JSONFile.JSONVideos jv : jf.videos) {
                                                    // File names in the JSON are resolved inside the
                                                    // videos folder. Entries whose file is missing get
                                                    // no upload row.
                                                    File video = new File(videoFolder.getAbsolutePath() + "/" + jv.file);
                                                    if (video.exists()) {
                                                        UploadFiles.createDebugUploadFiles(getApplicationContext(), claims, UploadFiles.TYPE_VIDEO, video, jv.duration);
                                                        Log.d("Auto upload", "Video file create");
                                                    }
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Progress is also posted once at the end of each claim
                                    // folder, so the UI refreshes at least once per claim.
                                    EventUpdateUI.postUploadFileProgress();

                                }
                            }
                        }
                    }
                });
            }
        });
        btnSendEmailReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report is sent with the application context, and the toast appears without
                // waiting for the send.
                SendEmail.sendManualReport(getApplicationContext());
                Toast.makeText(LvgDebugStreamActivity.this, "Sending email..", Toast.LENGTH_SHORT).show();
            }
        });

    }
    /**
     * Posts the toast to the UI thread, so code running off the main thread can show a message.
     */
    private void sendToast(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(LvgDebugStreamActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Delivered on the main thread, so the debug text views are updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDebugLog(EventDebugLog event) {
        switch (event.getValue()) {
            case VALUE_BITRATE:
                tvBitrate.setText("Bitrate value: " + event.getBitrate() + " Kbps");
                break;
            case VALUE_MESSAGE:
                if (mLogs != null && event.getMessage() != null) {
                    mLogs.add(event.getMessage());
                    mLogsAdapter.notifyDataSetChanged();
                    // Selecting the position equal to the list size scrolls the list to its newest
                    // entry after each added message.
                    lLogs.setSelection(mLogs.size());
                }
                break;
            case VALUE_WIFI_SIGNAL:
                tvWifiSignal.setText("WiFi level: " + event.getWiFiSignalLevel());
                break;
            case VALUE_STREAM_STATUS:
                tvStreamState.setText("Stream state: " + event.getStreamStatus());
                break;
            case VALUE_QUALITY_STATUS:
                tvCurrentQuality.setText("Quality stream: " + event.getStreamQuality());
                break;
            case VALUE_HEARTBEAT_RESULT:
                tvHeartbeatDuration.setText("Heartbeat result: " + event.getHeartbeatResult());
                break;
            case VALUE_HEARTBEAT_STATUS:
                // VALUE_HEARTBEAT_STATUS has no break of its own and falls into default, which
                // only breaks.
                tvHeartbeatStatus.setText("Heartbeat status : " + event.getHeartbeatStatus());
            default:
                break;
        }
    }

    /**
     * Toggles the log box. Opening it hides the settings box, so at most one of the two panels is
     * visible.
     */
    private class ShowLogTreyListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (vLog.getVisibility() == View.VISIBLE) {
                vLog.setVisibility(View.GONE);
            } else {
                vLog.setVisibility(View.VISIBLE);
                mSettingsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles the settings box. Opening it hides the log box.
     */
    private class SettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (mSettingsView.getVisibility() == View.VISIBLE) {
                mSettingsView.setVisibility(View.GONE);
            } else {
                // The camera's sizes come when it opens, after init: an empty list is filled now.
                if (mVideoResSpinner.getCount() == 0) {
                    initRes();
                }
                mSettingsView.setVisibility(View.VISIBLE);
                vLog.setVisibility(View.GONE);
            }
        }
    }

    private void initRes() {
        List<String> data = new ArrayList<String>();
        Map<String, Camera.Size> sizes = new HashMap<String, Camera.Size>();
        // The sizes are copied into a HashMap, so the spinner lists the keys in hash order, not in
        // the order the camera reported them.
        sizes.putAll(CommonSingleton.getInstance().getSupportedFrameResolutions());

        Set<String> keys = sizes.keySet();
        for (String key : keys) {
            data.add(key);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mVideoResSpinner.setAdapter(adapter);

        mVideoResSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
                String key = (String) av.getItemAtPosition(pos);
                CommonSingleton cs = CommonSingleton.getInstance();
                // The key is looked up again in the singleton's current map, so the stored frame
                // size is whatever that map holds for the key at the moment of selection.
                cs.setSelectedFrameSizeSettings(cs.getSupportedFrameResolutions().get(key));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The box is checked before its listener is attached, so loading the current debuggable
        // state does not write it back. Each initRes call replaces the previous listener.
        mUseSettings.setChecked(CommonSingleton.getDebug().isDebuggable());
        mUseSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                CommonSingleton.getDebug().setIsDebuggable(isChecked);
            }
        });
    }

    private void initFps() {
        // Rates are kept as strings for display and parsed back on selection. For example, picking
        // "25" stores 25.
        List<String> fps = new ArrayList<>();
        fps.add("5");
        fps.add("10");
        fps.add("15");
        fps.add("20");
        fps.add("25");
        fps.add("30");
        fps.add("35");
        fps.add("40");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fps);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFpsSpinner.setAdapter(adapter);

        // No initial selection is set, so once the spinner is laid out it reports its first item,
        // and 5 fps becomes the stored rate.
        mFpsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                CommonSingleton.getInstance().setSelectedFPS(Integer.parseInt((String) adapterView.getItemAtPosition(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void initNetworkTesting() {
        final List<NetworkError> netWorkingErrors = Arrays.asList(NetworkError.values());
        // The debug object's current error is matched to a NetworkError constant by name. valueOf
        // throws IllegalArgumentException if no constant has that name.
        int select = netWorkingErrors.indexOf(NetworkError.valueOf(CommonSingleton.getDebug().getError().name()));

        ArrayAdapter<NetworkError> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, netWorkingErrors);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mNetworkErrorSpinner.setAdapter(adapter);
        // Preselecting the current error makes the spinner show it, and its first callback writes
        // the same value back.
        mNetworkErrorSpinner.setSelection(select);

        mNetworkErrorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                CommonSingleton.getDebug().setError(netWorkingErrors.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void initErrorFrequency() {
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, CommonSingleton.getDebug().getFrequencyValues());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mNetworkFrequencySpinner.setAdapter(adapter);
        // The current error frequency is preselected by finding its index in the same list the
        // adapter shows.
        mNetworkFrequencySpinner.setSelection(CommonSingleton.getDebug().getFrequencyValues().indexOf(CommonSingleton.getDebug().getErrorFrequency()));

        mNetworkFrequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the same list the adapter was built from, so the stored
                // frequency is the value that was shown.
                CommonSingleton.getDebug().setErrorFrequency(CommonSingleton.getDebug().getFrequencyValues().get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    private int clickCounter = 0;
    private static Handler resetClickCounterHandler = null;

    /**
     * Gson maps videos.json onto this shape: a videos array of objects, each with a file name and
     * an integer duration.
     */
    class JSONFile {
        public JSONVideos[] videos;

        class JSONVideos {
            public String file;
            public int duration;
        }
    }
}
