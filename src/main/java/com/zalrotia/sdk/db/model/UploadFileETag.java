/*
 * Persists the ETags of completed parts of an S3 multipart upload, one row per part, linked to an
 * UploadFiles row by its id. addPartETag records one part at a time, getPartETags reads them back
 * as PartETag objects sorted by part number, and clearPartETags removes them all. Because rows are
 * matched on uploadFiles.getId(), the UploadFiles row must already be saved before parts are added
 * or read.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.amazonaws.services.s3.model.PartETag;

import java.util.ArrayList;
import java.util.List;

@Table(name = "upload_file_etag", id = "_id")
public class UploadFileETag extends Model {

    @Column(name = "upload_files")
    private UploadFiles uploadFiles;
    @Column(name = "e_tag")
    private String eTag;
    @Column(name = "part_number")
    private int partNumber;

    /**
     * Every call inserts a new row; recording the same part number twice leaves two rows, and
     * getPartETags returns both.
     */
    public static void addPartETag(UploadFiles uploadFiles, PartETag eTag) {
        UploadFileETag uploadFileETag = new UploadFileETag();
        uploadFileETag.uploadFiles = uploadFiles;
        addPartETagAndSave(uploadFileETag, eTag);
    }

    private static void addPartETagAndSave(UploadFileETag uploadFileETag, PartETag eTag) {
        uploadFileETag.eTag = eTag.getETag();
        uploadFileETag.partNumber = eTag.getPartNumber();
        uploadFileETag.save();
    }

    /**
     * Sorted ascending by part number, so the list matches part order regardless of the order in
     * which parts were saved.
     */
    public static List<PartETag> getPartETags(UploadFiles uploadFiles) {
        List<UploadFileETag> uploadFileETags = new Select().from(UploadFileETag.class)
                .where("upload_files=?", uploadFiles.getId())
                .orderBy("part_number asc")
                .execute();
        return getPartETags(uploadFileETags);
    }

    private static List<PartETag> getPartETags(List<UploadFileETag> uploadFileETags) {
        // With no stored rows, the result is an empty list, never null.
        List<PartETag> partETags = new ArrayList<>();
        if (!uploadFileETags.isEmpty()) {
            for (UploadFileETag uploadFileETag : uploadFileETags) {
                partETags.add(new PartETag(uploadFileETag.partNumber, uploadFileETag.eTag));
            }
        }
        return partETags;
    }

    /**
     * Deletes every ETag row for this upload file in a single statement.
     */
    public static void clearPartETags(UploadFiles uploadFiles) {
        new Delete().from(UploadFileETag.class)
                .where("upload_files=?", uploadFiles.getId())
                .execute();
    }
}
