package com.zalrotia.sdk.helpers.online;

public enum AudioStatusEnum {
	/*
	 * Normal statement
	 */
	RECORDING(0),

	PHONE_CALL(1),

	APP_NOT_RECORD_AUDIO(2),

	/*
	 * Status when this setting is disable or that the device does not have a microphone
	 */
	DISABLE_AUDIO(3),

	/*
	 * User dont have permission to use audio
	 */
	USER_RESTRICTED_ACCESS(4),

	/*
	 * Internal error
	 */
	INTERNAL_ERROR(5);

	/**
	 * The numeric code returned by getStatus; each constant carries its own value, from 0 to 5.
	 */
	private int mStatus;

	private AudioStatusEnum(int status) {
		this.mStatus = status;
	}

	public int getStatus() {
		return mStatus;
	}
}
