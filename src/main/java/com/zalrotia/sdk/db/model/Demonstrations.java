/*
 * Stores demonstration records in the "demonstrations" table, each linked to a Claims row through
 * the "Claims" column and owning UploadFiles rows that point back through "Demonstrations". A
 * record starts on the device through createLocalDemonstration, with isLocal true and only its
 * timestamps and claim set. syncLocalDemonstration later copies the server Demonstration's fields
 * onto that same object, clears isLocal and saves it. The deprecated DTO helpers copy the same
 * server fields but create or update rows looked up by demonstrationId.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

import restmodule.models.Demonstration;

@Table(name = "demonstrations", id = "_id")
public class Demonstrations extends Model {

   /**
    * Every DTO copy path below sets this to 0 rather than taking it from the server.
    */
   @Column(name = "videoId")
	private int videoId;

    @Column(name = "demonstrationId")
	private int demonstrationId;

    @Column(name = "demonstrationUUID")
	private String demonstrationUUID;

    @Column(name = "tenantId")
	private int tenantId = 0;

    @Column(name = "transactionUID")
	private String transactionUID;

    @Column(name = "ticketId")
	private int ticketId = 0;

    @Column(name = "code")
	private String code;

    @Column(name = "demonstratedAt")
	private String demonstratedAt;

    @Column(name = "createdAt")
	private Date createdAt;

    @Column(name = "updateAt")
	private Date updateAt;

    @Column(name = "deviceType")
	private String deviceType;

    @Column(name = "deviceModel")
	private String deviceModel;

    @Column(name = "deviceOSVersion")
	private String deviceOSVersion;

    @Column(name = "latitude")
	private double latitude;

    @Column(name = "longitude")
	private double longitude;

    /**
     * Reference to the owning claim; Claims.getDemonstrations selects on this column.
     */
    @Column(name = "Claims")
	private Claims claims;

	/**
	 * True from createLocalDemonstration until syncLocalDemonstration clears it; the deprecated
	 * DTO helpers leave it unchanged.
	 */
	@Column(name = "is_local")
	private boolean isLocal;

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }

    /**
     * Selects UploadFiles rows whose "Demonstrations" column references this record, so it needs a
     * saved record with an id.
     */
    public List<UploadFiles> uploadFiles() {
		return getMany(UploadFiles.class, "Demonstrations");
	}

	public Demonstrations() {
		super();
	}

	@Deprecated
	public static Demonstrations fromDTO(Demonstration dto) {
		Demonstrations demo = new Demonstrations();
		return updateByDTO(demo, dto);
	}

	@Deprecated
	public static Demonstrations updateByDTO(Demonstrations demo, Demonstration dto) {
		demo.code = dto.getCode();
		demo.demonstrationId = dto.getId();
		demo.videoId = 0;
		demo.ticketId = dto.getTicketId();
		demo.tenantId = dto.getTenantId();
		demo.transactionUID = dto.getTransactionUUID();
		demo.demonstrationUUID = dto.getDemonstrationUUID();
		demo.deviceModel = dto.getDeviceModel();
		demo.deviceOSVersion = dto.getDeviceOsVersion();
		demo.deviceType = dto.getDeviceType();
		return demo;
	}

	/**
	 * Mutates and returns the object that was passed in, not a copy. It copies the same fields as
	 * updateByDTO, sets isLocal false and saves, so the existing row is updated rather than a new
	 * one added.
	 */
	public static Demonstrations syncLocalDemonstration(Demonstrations localDemonstration, Demonstration serverDemonstration){
		Demonstrations demo = localDemonstration;
		demo.setIsLocal(false);
		demo.code = serverDemonstration.getCode();
		demo.demonstrationId = serverDemonstration.getId();
		demo.videoId = 0;
		demo.ticketId = serverDemonstration.getTicketId();
		demo.tenantId = serverDemonstration.getTenantId();
		demo.transactionUID = serverDemonstration.getTransactionUUID();
		demo.demonstrationUUID = serverDemonstration.getDemonstrationUUID();
		demo.deviceModel = serverDemonstration.getDeviceModel();
		demo.deviceOSVersion = serverDemonstration.getDeviceOsVersion();
		demo.deviceType = serverDemonstration.getDeviceType();

		demo.save();

		return demo;
	}

	@Deprecated
	public static Demonstrations updateIfExists(Demonstration dto, boolean isSave) {
		Demonstrations demo = new Select().from(Demonstrations.class)
				.where("demonstrationId=?", dto.getId())
				.executeSingle();
		if (demo == null) {
			demo = fromDTO(dto);
		} else {
			demo = updateByDTO(demo, dto);
		}
		if (isSave)
			demo.save();
		return demo;
	}

	/**
	 * Both timestamps share one Date instance taken at call time, and the record is saved at once
	 * so it has an id for UploadFiles rows.
	 */
	public static Demonstrations createLocalDemonstration(Claims claim) {
        Date currentTime = new Date();

		Demonstrations demonstrations = new Demonstrations();
        demonstrations.setCreatedAt(currentTime);
        demonstrations.setUpdateAt(currentTime);
		demonstrations.setIsLocal(true);
		demonstrations.setClaims(claim);

		demonstrations.save();

		return demonstrations;
	}

	public int getVideoId() {
		return videoId;
	}

	public int getDemonstrationId() {
		return demonstrationId;
	}

	public String getDemonstrationUUID() {
		return demonstrationUUID;
	}

	public int getTenantId() {
		return tenantId;
	}

	public String getTransactionUID() {
		return transactionUID;
	}

	public int getTicketId() {
		return ticketId;
	}

	public String getCode() {
		return code;
	}

	public String getDemonstratedAt() {
		return demonstratedAt;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceOSVersion() {
		return deviceOSVersion;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public Claims getClaims() {
		return claims;
	}

	public boolean isLocal(){
		return isLocal;
	}

	public void setVideoId(int videoId) {
		this.videoId = videoId;
	}

	public void setDemonstrationId(int demonstrationId) {
		this.demonstrationId = demonstrationId;
	}

	public void setDemonstrationUUID(String demonstrationUUID) {
		this.demonstrationUUID = demonstrationUUID;
	}

	public void setTenantId(int tenantId) {
		this.tenantId = tenantId;
	}

	public void setTransactionUID(String transactionUID) {
		this.transactionUID = transactionUID;
	}

	public void setTicketId(int ticketId) {
		this.ticketId = ticketId;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDemonstratedAt(String demonstratedAt) {
		this.demonstratedAt = demonstratedAt;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setDeviceOSVersion(String deviceOSVersion) {
		this.deviceOSVersion = deviceOSVersion;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setClaims(Claims claims) {
		this.claims = claims;
	}

	public void setIsLocal(boolean isLocal){
		this.isLocal = isLocal;
	}

}
