/*
 * ActiveAndroid model for the photo_files table, holding one photo file: its path on disk and
 * thumbnail path, a link to a Users row, several identifiers, an optional location, and the state
 * of a multipart upload (upload id, key, policy, signature, an uploaded flag, checksum and size).
 * Callers fill it through setters and persist it with the Model save inherited from ActiveAndroid.
 * The static helpers read every row or count rows. Some values are stored in a special form and
 * translated by their accessors: ticket id 0 means none, and location is kept as two text columns
 * that are either both set or both null.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.error.ErrorHandler;

import java.io.File;
import java.util.List;

@Table(name = "photo_files", id = "_id")
public class PhotoFiles extends Model {

    /**
     * A Model-typed column; ActiveAndroid stores the related Users row's id here and loads that
     * row back when this record is read.
     */
    @Column(name = "Users")
    private Users users;
    @Column(name = "path")
    private String path;
    @Column(name = "thumbnail_path")
    private String thumbnailPath;
    @Column(name = "photo_uuid")
    private String photoUUID;
    @Column(name = "demonstration_UUID")
    private String demonstrationUUID;
    @Column(name = "demo_request_id")
    private String demoRequestID;
    @Column(name = "photo_request_id")
    private String photoRequestID;
    @Column(name = "video_UUID")
    private String videoUUID;
    /**
     * Stored as given, but read back through getPosition only while videoUUID is non-null.
     */
    @Column(name = "position")
    private String position;
    /**
     * Longitude and latitude are kept as text; setLatLng writes them as a pair and getLatLng
     * parses them back into doubles.
     */
    @Column(name = "longitude")
    private String longitude;
    @Column(name = "latitude")
    private String latitude;
    @Column(name = "is_create")
    private boolean isCreate;
    /**
     * A primitive int column cannot hold null, so 0 stands for no id: the getter turns any value
     * <= 0 into null and the setter stores null as 0.
     */
    @Column(name = "ticketId")
    private int ticketId = 0;

    @Column(name = "aws_uploadId")
    private String awsUploadId;
    @Column(name = "aws_key")
    private String awsKey;
    @Column(name = "aws_policy")
    private String awsPolicy;
    @Column(name = "aws_signature")
    private String awsSignature;
    @Column(name = "aws_is_upload")
    private boolean awsIsUpload;
    @Column(name = "check_sum")
    private String checkSum;
    @Column(name = "file_size")
    private long fileSize;

    /**
     * Unfiltered select that loads every row into memory; no order is requested, so rows come back
     * in whatever order the database returns.
     */
    public static List<PhotoFiles> selectAll() {
        return new Select().from(PhotoFiles.class)
                .execute();
    }

    /**
     * Removes the file on disk first, then this row.
     */
    public void deleteRecAndFile() {
        File file = new File(path);
        // File.delete returns false when the file is missing or cannot be removed; the failure is
        // only reported, and the row is still deleted below. A null path makes the File
        // constructor throw before either deletion happens.
        if (!file.delete()) {
            ErrorHandler.getInstance().setError(new Exception("Can't delete file"), "Upload service");
        }

        delete();
    }

    public String getPhotoUUID() {
        return photoUUID;
    }

    public void setPhotoUUID(String photoUUID) {
        this.photoUUID = photoUUID;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDemonstrationUUID() {
        return demonstrationUUID;
    }

    public void setDemonstrationUUID(String demonstrationUUID) {
        this.demonstrationUUID = demonstrationUUID;
    }

    public String getVideoUUID() {
        return videoUUID;
    }

    public void setVideoUUID(String videoUUID) {
        this.videoUUID = videoUUID;
    }

    /**
     * position is returned only when a video UUID is set; for example, a stored position of "3"
     * with videoUUID null yields null.
     */
    public String getPosition() {
        return videoUUID != null ? position : null;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * A null argument clears both coordinates, so the two columns never hold only one half of a
     * location.
     */
    public void setLatLng(LatLng latLng) {
        if (latLng != null) {
            this.latitude = String.valueOf(latLng.latitude);
            this.longitude = String.valueOf(latLng.longitude);
        } else {
            this.latitude = null;
            this.longitude = null;
        }
    }

    /**
     * Both coordinates must be present; for example, stored "52.1" and "4.3" give LatLng(52.1,
     * 4.3), and if either is null the result is null.
     */
    public LatLng getLatLng() {
        return latitude != null && longitude != null
               ? new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))
               : null;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public boolean isCreate() {
        return isCreate;
    }

    public void setCreate(boolean create) {
        isCreate = create;
    }

    public Integer getTicketId() {
        // For example, a stored 0 or -5 returns null, while 12 returns 12.
        return ticketId <= 0 ? null : ticketId;
    }

    public void setTicketId(Integer ticketId) {
        this.ticketId = ticketId == null ? 0 : ticketId;
    }

    public String getDemoRequestID() {
        return demoRequestID;
    }

    public void setDemoRequestID(String demoRequestID) {
        this.demoRequestID = demoRequestID;
    }

    public String getPhotoRequestID() {
        return photoRequestID;
    }

    public void setPhotoRequestID(String photoRequestID) {
        this.photoRequestID = photoRequestID;
    }

    public Users getUsers() {
        return users;
    }

    public void setUser(Users users) {
        this.users = users;
    }

    public String getAwsKey() {
        return awsKey;
    }

    public void setAwsKey(String awsKey) {
        this.awsKey = awsKey;
    }

    public String getAwsPolicy() {
        return awsPolicy;
    }

    public void setAwsPolicy(String awsPolicy) {
        this.awsPolicy = awsPolicy;
    }

    public String getAwsSignature() {
        return awsSignature;
    }

    public void setAwsSignature(String awsSignature) {
        this.awsSignature = awsSignature;
    }

    public String getAwsUploadId() {
        return awsUploadId;
    }

    public void setAwsUploadId(String awsUploadId) {
        this.awsUploadId = awsUploadId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public boolean isAwsUploaded() {
        return awsIsUpload;
    }

    public void setAwsIsUploaded(boolean awsIsUpload) {
        this.awsIsUpload = awsIsUpload;
    }

    /**
     * Uses a COUNT query, so no rows are loaded.
     */
    public static int getCount() {
        return new Select().from(PhotoFiles.class)
                .count();
    }
}
