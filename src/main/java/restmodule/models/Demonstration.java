package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a demonstration. Its ids are primitive ints, so a missing or JSON-null id reads as
 * 0, not null. The String fields stay null when absent.
 */
public class Demonstration {

    @Expose
    private int id;
    @Expose
    private String code;
    /**
     * The Java name differs from the wire key: this value is read and written as "uuid_hash".
     */
    @SerializedName("uuid_hash")
    @Expose
    private String demonstrationUUID;
    @SerializedName("tenant_id")
    @Expose
    private int tenantId;
    /**
     * Sent as "transaction_uid", despite the UUID in the field name.
     */
    @SerializedName("transaction_uid")
    @Expose
    private String transactionUUID;
    /**
     * Primitive int: 0 also stands for a missing ticket_id.
     */
    @SerializedName("ticket_id")
    @Expose
    private int ticketId;
    /**
     * Timestamps are kept as strings; no format is checked here.
     */
    @SerializedName("demonstrated_at")
    @Expose
    private String demonstratedAt;
    @SerializedName("device_type")
    @Expose
    private String deviceType;
    @SerializedName("device_model")
    @Expose
    private String deviceModel;
    @SerializedName("device_os_version")
    @Expose
    private String deviceOsVersion;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    @SerializedName("refreshed_at")
    @Expose
    private String refreshedAt;
    /**
     * Null when the record has no deleted_at.
     */
    @SerializedName("deleted_at")
    @Expose
    private String deletedAt;
    /**
     * Primitive int: 0 also stands for a missing demonstrator_id.
     */
    @SerializedName("demonstrator_id")
    @Expose
    private int demonstratorId;
    /**
     * device_uuid and device_app_uuid are separate keys; swapping the fields would swap the values
     * on the wire.
     */
    @SerializedName("device_uuid")
    @Expose
    private String deviceUUID;
    @SerializedName("device_app_uuid")
    @Expose
    private String deviceAppUUID;
    @SerializedName("app_name")
    @Expose
    private String appName;
    @SerializedName("app_version")
    @Expose
    private String appVersion;
    @SerializedName("api_version")
    @Expose
    private String apiVersion;
    /**
     * Primitive int: 0 also stands for a missing api_app_id.
     */
    @SerializedName("api_app_id")
    @Expose
    private int apiAppId;

    /**
     * @return The id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return The code
     */
    public String getCode() {
        return code;
    }

    /**
     * @param code The code
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * @return The demonstrationUUID
     */
    public String getDemonstrationUUID() {
        // Returns the value stored under "uuid_hash".
        return demonstrationUUID;
    }

    /**
     * @param demonstrationUUID The demonstrationUUID uuid_hash
     */
    public void setDemonstrationUUID(String demonstrationUUID) {
        this.demonstrationUUID = demonstrationUUID;
    }

    /**
     * @return The tenantId
     */
    public int getTenantId() {
        return tenantId;
    }

    /**
     * @param tenantId The tenant_id
     */
    public void setTenantId(int tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * @return The transactionUUID
     */
    public String getTransactionUUID() {
        // Returns the value stored under "transaction_uid".
        return transactionUUID;
    }

    /**
     * @param transactionUUID The transactionUUID uid
     */
    public void setTransactionUUID(String transactionUUID) {
        this.transactionUUID = transactionUUID;
    }

    /**
     * @return The ticketId
     */
    public int getTicketId() {
        return ticketId;
    }

    /**
     * @param ticketId The ticket_id
     */
    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * @return The demonstratedAt
     */
    public String getDemonstratedAt() {
        return demonstratedAt;
    }

    /**
     * @param demonstratedAt The demonstrated_at
     */
    public void setDemonstratedAt(String demonstratedAt) {
        this.demonstratedAt = demonstratedAt;
    }

    /**
     * @return The deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * @param deviceType The device_type
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * @return The deviceModel
     */
    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * @param deviceModel The device_model
     */
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * @return The deviceOsVersion
     */
    public String getDeviceOsVersion() {
        return deviceOsVersion;
    }

    /**
     * @param deviceOsVersion The device_os_version
     */
    public void setDeviceOsVersion(String deviceOsVersion) {
        this.deviceOsVersion = deviceOsVersion;
    }

    /**
     * @return The createdAt
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * @param createdAt The created_at
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * @return The updatedAt
     */
    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * @param updatedAt The updated_at
     */
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * @return The refreshedAt
     */
    public String getRefreshedAt() {
        return refreshedAt;
    }

    /**
     * @param refreshedAt The refreshed_at
     */
    public void setRefreshedAt(String refreshedAt) {
        this.refreshedAt = refreshedAt;
    }

    /**
     * @return The deletedAt
     */
    public String getDeletedAt() {
        return deletedAt;
    }

    /**
     * @param deletedAt The deleted_at
     */
    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * @return The demonstratorId
     */
    public int getDemonstratorId() {
        return demonstratorId;
    }

    /**
     * @param demonstratorId The demonstrator_id
     */
    public void setDemonstratorId(int demonstratorId) {
        this.demonstratorId = demonstratorId;
    }

    /**
     * @return The deviceUUID uuid
     */
    public String getDeviceUUID() {
        return deviceUUID;
    }

    /**
     * @param deviceUUID The deviceUUID uuid
     */
    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    /**
     * @return The deviceAppUUID uuid
     */
    public String getDeviceAppUUID() {
        return deviceAppUUID;
    }

    /**
     * @param deviceAppUUID The deviceAppUUID uuid
     */
    public void setDeviceAppUUID(String deviceAppUUID) {
        this.deviceAppUUID = deviceAppUUID;
    }

    /**
     * @return The appName
     */
    public String getAppName() {
        return appName;
    }

    /**
     * @param appName The app_name
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * @return The appVersion
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * @param appVersion The app_version
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * @return The apiVersion
     */
    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * @param apiVersion The api_version
     */
    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    /**
     * @return The apiAppId
     */
    public int getApiAppId() {
        return apiAppId;
    }

    /**
     * @param apiAppId The apiAppId
     */
    public void setApiAppId(int apiAppId) {
        this.apiAppId = apiAppId;
    }
}
