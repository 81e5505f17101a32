/*
 * Shared string constants for error reporting, grouped into camera, encoder and default cases.
 * Some values repeat their own constant name, while others hold a readable English message.
 */
package com.zalrotia.sdk.constants;

/**
 * Пул описаний для ошибок - чтобы не дублировать
 */
public class ConstantsErrors {
    // Camera errors
    public static final String ERROR_CAMERA_ALREADY_IN_USE = "ERROR_CAMERA_ALREADY_IN_USE";
    public static final String ERROR_CAMERA_HAS_NO_FLASH = "ERROR_CAMERA_HAS_NO_FLASH";
    /**
     * From here on the camera values are readable messages rather than the constant name, so
     * editing them changes the text itself, not just an identifier.
     */
    public static final String ERROR_AUTO_FOCUS = "Camera is release, can't set autofocus";
    public static final String ERROR_TOUCH = "exception in touch screen for focus action";
    public static final String ERROR_TURN_FLASHLIGHT = "Exception in time turn flashlight";
    public static final String ERROR_RELEASE_RES = "Exception in time release resources";
    public static final String ERROR_REG_RECEIVERS = "Exception in time registration receivers";
    public static final String ERROR_INIT_LOC_MANAGER = "Exception in time initialize location manager";
    public static final String ERROR_CON_WOWZA = "Error connection with wowza, stop stream action - exception";
    public static final String ERROR_VIDEO_EQ_HASHES = "Video hashes is not equals";
    // For encoder
    public static final String ERROR_CONNECTION_FAILED = "ERROR_CONNECTION_FAILED";
    public static final String ERROR_INVALID_SURFACE = "ERROR_INVALID_SURFACE";
    public static final String ERROR_OTHER = "ERROR_OTHER";
    public static final String ERROR_CONFIGURATION_NOT_SUPPORTED = "ERROR_CONFIGURATION_NOT_SUPPORTED";
    public static final String ERROR_STORAGE_NOT_READY = "ERROR_STORAGE_NOT_READY";
    // default messagess
    public static final String DEFAULT_SESSION_ERROR = "DEFAULT sessionError";
    public static final String DEFAULT_RTSP_ERROR = "DEFAULT RtspError";
    /**
     * Sits in the default group but follows the name-as-value pattern of the encoder codes.
     */
    public static final String ERROR_WRONG_CREDENTIALS = "ERROR_WRONG_CREDENTIALS";

}
