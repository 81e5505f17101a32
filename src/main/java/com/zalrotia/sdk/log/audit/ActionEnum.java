package com.zalrotia.sdk.log.audit;

/**
 * Audited action; getAction gives the "action" JSON value.
 */
public enum ActionEnum {
    CREATE("create"),
    CANCEL("cancel"),
    UPLOAD("upload"),
    START("start"),
    STOP("stop"),
    FINISH("finish");

    private String mAction;

    ActionEnum(String action) {
        mAction = action;
    }

    public String getAction() {
        return mAction;
    }
}
