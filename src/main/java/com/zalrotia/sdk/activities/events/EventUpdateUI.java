/*
 * Describes one UI update posted on the default EventBus. element names which part of the screen
 * to change and decides which other fields carry data. Static post helpers build each case with
 * private chained setters, so every field a case does not touch keeps its default null, false or
 * 0. The snapshot-count helpers check the app type and the saved photo count before posting, and
 * may post nothing.
 */
package com.zalrotia.sdk.activities.events;

import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.greenrobot.eventbus.EventBus;

public class EventUpdateUI {

    public enum CallState {
        OFF_CALL_STATUS,
        ON_CALL_STATUS
    }

    /**
     * INFO_STREAM pairs with timer and code, LATENCY with level, ICON_CALL with callState, and
     * BTN_FLESH_LIGHT with isFlashlight and message. TAKE_SNAPSHOT_RESULT pairs with
     * isSnapshotSuccess, and both SNAPSHOT_UPLOAD constants pair with snapshotCount.
     */
    public enum UI {
        BTN_FLESH_LIGHT,
        BTN_STREAM,
        ICON_CALL,
        INFO_STREAM,
        LATENCY,
        TAKE_SNAPSHOT_START,
        TAKE_SNAPSHOT_RELEASE,
        TAKE_SNAPSHOT_RESULT,
        UPLOAD_FILE_PROGRESS,
        REFRESH_APP_WORK_MODE,
        PROGRESS,
        SNAPSHOT_UPLOAD_ALERT,
        SNAPSHOT_UPLOAD_COUNT,
        SAVE_VIDEO_ERROR,
        SAVE_SNAPSHOT_ERROR,
        START_VIDEO_ROCORDER_ERROR
    }

    /**
     * Maps a numeric latency level to a color int. LATENCY_UNK uses level 0 and the same color as
     * LATENCY_LOW.
     */
    public enum LatencyIndicator {
        LATENCY_HIG(1, 0xffeb0716),
        LATENCY_MED(2, 0xffffc000),
        LATENCY_LOW(3, 0xff5fbd22),
        LATENCY_UNK(0, 0xff5fbd22);

        private int latency;
        private int color;

        LatencyIndicator(int latency, int color) {
            this.latency = latency;
            this.color = color;
        }

        public int getValue() {
            return latency;
        }

        public int getColor() {
            return color;
        }

        /**
         * Scans all constants in order and returns the first with a matching level, falling back
         * to LATENCY_UNK. For example, 2 gives LATENCY_MED, while 7 or -1 give LATENCY_UNK, the
         * same result as 0.
         */
        public static LatencyIndicator getByValue(int value) {
            for (LatencyIndicator l : values()) {
                if (l.latency == value) {
                    return l;
                }
            }
            return LATENCY_UNK;
        }
    }

    /**
     * These fields form a union across cases; read only the ones the matching element sets.
     */
    public StreamState streamState;
    public CallState callState;
    public String timer;
    public String code;
    public String message;
    public UI element;
    public boolean isNoMessage;
    public LatencyIndicator level;
    public int snapshotCount;
    public boolean isSnapshotSuccess;
    public boolean isFlashlight;

    public EventUpdateUI(UI type) {
        element = type;
    }

    /**
     * Among the helpers here only postFlashState sets message, so for every other element this
     * returns false.
     */
    public boolean isHasMessages() {
        return message != null && !message.isEmpty();
    }

    private EventUpdateUI setFlashlight(boolean flashlight) {
        this.isFlashlight = flashlight;
        return this;
    }

    /**
     * The only public setter, so outside code can attach a stream state to an instance it builds;
     * none of the post helpers here set it.
     */
    public EventUpdateUI setStreamSate(StreamState state) {
        this.streamState = state;
        return this;
    }

    private EventUpdateUI setCallSate(CallState state) {
        this.callState = state;
        return this;
    }

    private EventUpdateUI setTimer(String timer) {

        this.timer = timer;
        return this;
    }

    private EventUpdateUI setCode(String code) {
        this.code = code;
        return this;
    }

    private EventUpdateUI setMessage(String message) {
        this.message = message;
        return this;
    }

    private EventUpdateUI setNoMessage(boolean flag) {
        this.isNoMessage = flag;
        return this;
    }

    private EventUpdateUI setLevel(LatencyIndicator level) {
        this.level = level;
        return this;
    }

    private EventUpdateUI setSnapshotSuccess(boolean success) {
        isSnapshotSuccess = success;
        return this;
    }

    private EventUpdateUI setSnapshotCount(int count) {
        snapshotCount = count;
        return this;
    }

    /**
     * Each setter returns this, so element, code and timer are all set before the single post.
     */
    public static void postUpdateStreamInfo(String timer, String code) {
        EventBus.getDefault().post(new EventUpdateUI(UI.INFO_STREAM).setCode(code).setTimer(timer));
    }

    public static void postUpdateLatency(LatencyIndicator level) {
        EventBus.getDefault().post(new EventUpdateUI(UI.LATENCY).setLevel(level));
    }

    public static void postTakeSnapshot() {
        EventBus.getDefault().post(new EventUpdateUI(UI.TAKE_SNAPSHOT_START));
    }

    public static void postReleaseTakeSnapshotButton() {
        EventBus.getDefault().post(new EventUpdateUI(UI.TAKE_SNAPSHOT_RELEASE));
    }

    public static void postTakeSnapshotResult(boolean result) {
        EventBus.getDefault().post(new EventUpdateUI(UI.TAKE_SNAPSHOT_RESULT).setSnapshotSuccess(result));
    }

    public static void postSaveVideoError() {
        EventBus.getDefault().post(new EventUpdateUI(UI.SAVE_VIDEO_ERROR));
    }

    public static void postStartVideoRecorderError() {
        EventBus.getDefault().post(new EventUpdateUI(UI.START_VIDEO_ROCORDER_ERROR));
    }

    public static void postSaveSnapshotError() {
        EventBus.getDefault().post(new EventUpdateUI(UI.SAVE_SNAPSHOT_ERROR));
    }

    public static void postCallState(CallState callState) {
        EventBus.getDefault().post(new EventUpdateUI(UI.ICON_CALL).setCallSate(callState));
    }

    /**
     * status goes to isFlashlight; message may be null, which isHasMessages reports as false.
     */
    public static void postFlashState(boolean status, String message) {
        EventBus.getDefault().post(new EventUpdateUI(UI.BTN_FLESH_LIGHT)
                .setFlashlight(status).setMessage(message));
    }

    public static void postUploadFileProgress() {
        EventBus.getDefault().post(new EventUpdateUI(UI.UPLOAD_FILE_PROGRESS));
    }

    public static void postRefreshWorkMode() {
        EventBus.getDefault().post(new EventUpdateUI(UI.REFRESH_APP_WORK_MODE));
    }

    /**
     * Posts only for the BASE library variant and only when at least one saved photo exists, so a
     * count of 0 shows no alert.
     */
    public static void postShowDialogSnapshotUploadAlert() {
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.BASE) {
            int savedImagesCount = PhotoFiles.getCount();

            if (savedImagesCount != 0) {
                EventBus.getDefault().post(new EventUpdateUI(UI.SNAPSHOT_UPLOAD_ALERT).setSnapshotCount(savedImagesCount));
            }
        }
    }

    /**
     * Unlike the alert helper, this posts for the BASE variant even when the count is 0; other
     * variants post nothing.
     */
    public static void postUpdateSnapshotUploadCount() {
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.BASE) {
            int savedImagesCount = PhotoFiles.getCount();
            EventBus.getDefault().post(new EventUpdateUI(UI.SNAPSHOT_UPLOAD_COUNT).setSnapshotCount(savedImagesCount));
        }
    }


}
