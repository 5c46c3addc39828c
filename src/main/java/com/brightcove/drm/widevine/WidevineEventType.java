package com.brightcove.drm.widevine;

/**
 * Event type names used by the Widevine DRM tasks.
 */
public final class WidevineEventType {

    /**
     * Waiting for rights.
     */
    public static final String TYPE_WAIT_FOR_RIGHTS = "typeWaitForRights";

    /**
     * Rights installed.
     */
    public static final String TYPE_RIGHTS_INSTALLED = "typeRightsInstalled";

    /**
     * Rights removed.
     */
    public static final String TYPE_RIGHTS_REMOVED = "typeRightsRemoved";

    /**
     * Acquire DrmInfo failed.
     */
    public static final String TYPE_ACQUIRE_DRM_INFO_FAILED = "typeAcquireDrmInfoFailed";

    /**
     * Process DrmInfo failed.
     */
    public static final String TYPE_PROCESS_DRM_INFO_FAILED = "typeProcessDrmInfoFailed";

    /**
     * Remove all rights failed.
     */
    public static final String TYPE_REMOVE_ALL_RIGHTS_FAILED = "typeRemoveAllRightsFailed";

    /**
     * Account was already registered on this device.
     */
    public static final String TYPE_ACCOUNT_ALREADY_REGISTERED = "typeAccountAlreadyRegistered";

    /**
     * DRM Info has been processed.
     */
    public static final String TYPE_DRM_INFO_PROCESSED = "typeDrmInfoProcessed";

    /**
     * All rights have been removed.
     */
    public static final String TYPE_ALL_RIGHTS_REMOVED = "typeAllRightsRemoved";

    /**
     * The device is already registered by another account.
     */
    public static final String TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT = "typeAlreadyRegisteredByAnotherAccount";

    /**
     * Out of memory.
     */
    public static final String TYPE_OUT_OF_MEMORY = "typeOutOfMemory";

    /**
     * Rights renewal not allowed.
     */
    public static final String TYPE_RIGHTS_RENEWAL_NOT_ALLOWED = "typeRightsRenewalNotAllowed";

    /**
     * Not supported.
     */
    public static final String TYPE_NOT_SUPPORTED = "typeNotSupported";

    /**
     * Rights not installed.
     */
    public static final String TYPE_RIGHTS_NOT_INSTALLED = "typeRightsNotInstalled";
    
    /**
     * Remove rights.
     */
    public static final String TYPE_REMOVE_RIGHTS = "typeRemoveRights";
    
    /**
     * The device has no internet connection.
     */
    public static final String TYPE_NO_INTERNET_CONNECTION = "typeNoInternetConnection";
    
}
