/*
 * Uploads files to Amazon S3 for the services built on it, taking bucket and region from the
 * server settings in CommonSingleton and reusing one cached S3 client. Small files go up in one
 * put. Larger ones go as a multipart upload whose upload id, offset and part ETags are saved on
 * the UploadFiles record after every part, so a later call continues from the saved offset.
 * Progress goes to the UI event bus, a notification and the server. The static isUpdateQueryNeeded
 * flag, shared by all subclasses, lets other code stop a multipart upload after its current part.
 */
package com.zalrotia.sdk.services;

import android.app.Service;
import android.content.Context;
import android.util.Log;

import com.activeandroid.query.Select;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFileETag;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.services.Events.EventUploadOfflineFiles;
import com.zalrotia.sdk.services.exception.AwsClientNotReadyException;
import com.zalrotia.sdk.services.exception.AwsUploadException;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.SendEmail;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import restmodule.models.LvgSettings;
import restmodule.net.RestManager;

import retrofit.RetrofitError;

public abstract class BaseUploadService extends Service {
    /**
     * When set to true, the multipart loop consumes it after the part in flight, puts the record
     * back to STATUS_READY and returns without completing the upload.
     */
    protected static final AtomicBoolean isUpdateQueryNeeded = new AtomicBoolean(false);
    private static final String TAG = BaseUploadService.class.getSimpleName();

    /**
     * Bytes sent since the last in-part progress report; reset at each part and each time it
     * passes the listener's threshold.
     */
    private long progress = 0;
    /**
     * Bytes sent of the current part, added to the saved offset to report a position inside the
     * part.
     */
    private long currentProgress = 0;

    /**
     * Sends a photo in one putObject call under its AWS key; a null client becomes
     * AwsClientNotReadyException, and errors pass null to createAWSException, so no record status
     * changes.
     */
    protected void awsUploadPhoto(PhotoFiles photoFile) throws AwsUploadException, AwsClientNotReadyException {
        AmazonS3 amazonS3Client = createAmazonS3Service(getApplicationContext());

        if (amazonS3Client == null) {
            throw new AwsClientNotReadyException();
        }

        LvgSettings lvgSetting = CommonSingleton.getInstance().getServerSetting();
        // The client is cached and shared, so the region is set from the current settings on each
        // call.
        amazonS3Client.setRegion(Region.getRegion(Regions.fromName(lvgSetting.getUploadingRegion())));
        String existingBucketName = lvgSetting.getUploadingBucket();
        String keyName = photoFile.getAwsKey();

        try {
            File file = new File(photoFile.getPath());
            amazonS3Client.putObject(existingBucketName, keyName, file);
        } catch (AmazonServiceException ase) {
            SendEmail.sendTO(getApplicationContext(), SendEmail.Result.CRITICAL, "Online upload photo service, AWS service critical error,", ase.getMessage(), null);
            throw createAWSException(ase, null);
        } catch (AmazonClientException ace) {
            throw createAWSException(ace, null);
        }
    }

    /**
     * Also the split point: files up to this size use one putObject, larger ones go in parts of
     * this size.
     */
    public static final int PART_SIZE = 5242880; //set size of one chunk 5MB

    /**
     * Returns with the upload finished, with multipart state reset after a failed completion, or
     * paused by isUpdateQueryNeeded, so callers must read the record rather than assume success.
     */
    protected void uploadFileAWS(final UploadFiles uploadFiles) throws AwsUploadException, AwsClientNotReadyException {
        AmazonS3 amazonS3Client = createAmazonS3Service(getApplicationContext());

        if (amazonS3Client == null) {
            throw new AwsClientNotReadyException();
        }

        LvgSettings lvgSetting = CommonSingleton.getInstance().getServerSetting();
        amazonS3Client.setRegion(Region.getRegion(Regions.fromName(lvgSetting.getUploadingRegion())));
        String existingBucketName = lvgSetting.getUploadingBucket();
        String keyName = uploadFiles.getAwsKey();

        try {
            // Upload file with wholeUpload if file size is small then PART_SIZE
            if (uploadFiles.getFileSize() > PART_SIZE) {
                //create new AswUploadId by Amazon
                if (uploadFiles.isAwsUploadIdValidation()) {
                    InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(existingBucketName, keyName);
                    InitiateMultipartUploadResult initResponse = amazonS3Client.initiateMultipartUpload(initRequest);
                    uploadFiles.setAwsUploadId(initResponse.getUploadId());
                    uploadFiles.save();
                }

                final long fileLength = uploadFiles.getFileSize();
                uploadFiles.getClaims();

                while (!uploadFiles.isUploaded()) {
                    // Part numbers follow from the saved offset: for a 12582912-byte file, offsets
                    // 0, 5242880 and 10485760 give parts 1, 2 and 3, the last of min(5242880,
                    // 2097152) = 2097152 bytes.
                    int currentPartNumber = (int) (uploadFiles.getOffset() / PART_SIZE) + 1;
                    long partSize = Math.min(PART_SIZE, (fileLength - uploadFiles.getOffset()));

                    Log.v(TAG, "AWS Uploading " + currentPartNumber + " part");
                    Log.v(TAG, "AWS Uploading " + String.valueOf(partSize) + " bytes..");

                    File file = new File(uploadFiles.getFilePath());

                    UploadPartRequest uploadRequest = new UploadPartRequest()
                            .withKey(keyName)
                            .withBucketName(existingBucketName)
                            .withUploadId(uploadFiles.getAwsUploadId())
                            .withFileOffset(uploadFiles.getOffset())
                            .withPartNumber(currentPartNumber)
                            .withFile(file)
                            .withPartSize(partSize);

                    progress = 0;
                    currentProgress = 0;

                    // Reports at most about once per megabyte inside a part; the threshold is
                    // checked before the event's bytes are added, so the reported position leaves
                    // out the latest event.
                    uploadRequest.setGeneralProgressListener(new ProgressListener() {
                        public void progressChanged(ProgressEvent progressEvent) {
                            if(progress > 1048576){
                                progress = 0;//1MB
                                notifyProgressUpdate(uploadFiles.getTypeAsString(), uploadFiles.getType() == UploadFiles.TYPE_PHOTO ? uploadFiles.getPhotoUUID() : uploadFiles.getVideoUUID(), uploadFiles.getOffset() + currentProgress, fileLength);
                            }
                            progress += progressEvent.getBytesTransferred();
                            currentProgress += progressEvent.getBytesTransferred();
                        }
                    });

                    // The ETag is stored and the offset advanced and saved only after the part
                    // succeeds, so a failed part is resent from the same offset.
                    UploadPartResult uploadPartResult = amazonS3Client.uploadPart(uploadRequest);
                    UploadFileETag.addPartETag(uploadFiles, uploadPartResult.getPartETag());
                    uploadFiles.setOffset(uploadFiles.getOffset() + partSize);
                    uploadFiles.save();

                    notifyProgressUpdate(uploadFiles.getTypeAsString(), uploadFiles.getType() == UploadFiles.TYPE_PHOTO ? uploadFiles.getPhotoUUID() : uploadFiles.getVideoUUID(), uploadFiles.getOffset(), fileLength);

                    // compareAndSet consumes the flag atomically, so one request stops only one
                    // running upload; the offset and ETags already saved stay on the record.
                    if (isUpdateQueryNeeded.compareAndSet(true, false)) {
                        try {
                            uploadFiles.setStatus(UploadFiles.STATUS_READY);
                            uploadFiles.save();
                            EventUploadOfflineFiles.postStartProcessFile();
                        } finally {
                            isUpdateQueryNeeded.set(false);
                        }

                        return;
                    }

                    Log.i(TAG, "AWS chunk uploaded:" + partSize);
                }

                // Completion sends every stored part ETag for this record and runs only once the
                // loop ends, never after a pause.
                try {
                    CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
                            existingBucketName,
                            keyName,
                            uploadFiles.getAwsUploadId(),
                            UploadFileETag.getPartETags(uploadFiles));

                    amazonS3Client.completeMultipartUpload(compRequest);
                    uploadFiles.setAwsIsUpload(true);
                    uploadFiles.save();

                } catch (AmazonServiceException ase) {
                    try {
                        AbortMultipartUploadRequest abortMultipartUploadRequest = new AbortMultipartUploadRequest(
                                existingBucketName, keyName, uploadFiles.getAwsUploadId());
                        amazonS3Client.abortMultipartUpload(abortMultipartUploadRequest);

                        UploadFileETag.clearPartETags(uploadFiles);
                        uploadFiles.setAwsUploadId(null);
                        uploadFiles.setOffset(0);
                        uploadFiles.save();

                        SendEmail.send(getApplicationContext(), SendEmail.Result.CRITICAL, "Can't complete upload, AWS service critical error, abort multipart upload", uploadFiles, ase);
                    } catch (Exception exe) {
                        SendEmail.send(getApplicationContext(), SendEmail.Result.CRITICAL, "Can't abort upload, AWS service critical error, abort multipart upload", uploadFiles, exe);
                    }
                } catch (AmazonClientException ace) {
                    throw createAWSException(ace, uploadFiles);
                }
            } else {
                File file = new File(uploadFiles.getFilePath());
                amazonS3Client.putObject(existingBucketName, keyName, file);
                // The offset is set to the full size so the record reads as fully sent, and
                // progress is reported as 100 percent from the file's length on disk.
                uploadFiles.setOffset(uploadFiles.getFileSize());
                uploadFiles.setAwsIsUpload(true);
                uploadFiles.save();
                notifyProgressUpdate(uploadFiles.getTypeAsString(), uploadFiles.getType() == UploadFiles.TYPE_PHOTO ? uploadFiles.getPhotoUUID() : uploadFiles.getVideoUUID(), file.length(), file.length());
            }
        } catch (AmazonServiceException ase) {
            SendEmail.sendTO(getApplicationContext(), SendEmail.Result.CRITICAL, "Offline upload service, AWS service critical error,", ase.getMessage(), null);
            throw createAWSException(ase, uploadFiles);
        } catch (AmazonClientException ace) {
            throw createAWSException(ace, uploadFiles);
        }
    }

    /**
     * Uses the cached client, or builds one as the uploads do.
     */
    protected void deleteFileAWS(UploadFiles uploadFiles) throws AwsUploadException, AwsClientNotReadyException {
        AmazonS3 amazonS3Client = createAmazonS3Service(getApplicationContext());

        if (amazonS3Client == null) {
            throw new AwsClientNotReadyException();
        }

        LvgSettings lvgSetting = CommonSingleton.getInstance().getServerSetting();
        amazonS3Client.setRegion(Region.getRegion(Regions.fromName(lvgSetting.getUploadingRegion())));
        String existingBucketName = lvgSetting.getUploadingBucket();
        String keyName = uploadFiles.getAwsKey();

        try {
            // Errors pass null, so the record's status is left unchanged.
            amazonS3Client.deleteObject(new DeleteObjectRequest(existingBucketName, keyName));
        } catch (AmazonServiceException ase) {
            throw createAWSException(ase, null);
        } catch (AmazonClientException ace) {
            throw createAWSException(ace, null);
        }
    }

    /**
     * Sends one progress value to the UI event bus, the notification and the server; called from
     * the transfer listener inside a part and after each part or single put.
     */
    protected void notifyProgressUpdate(final String type, final String uuid, long filePosition, long contentLength) {
        // an empty file counts as fully uploaded
        final int percent = contentLength > 0 ? (int) (100 * filePosition / contentLength) : 100;

        EventUpdateUI.postUploadFileProgress();

        // The notification shows the count from getFileCounter with a fixed maximum of 100 and
        // this file's percent.
        NotificationByCmd.notifyProgressUpload(getApplicationContext(), getFileCounter(), 100, percent);

         // The server call runs on the CommonSingleton executor so the uploading thread does not
         // wait; a RetrofitError is dropped and that update is not resent.
         CommonSingleton.submit(new Runnable() {
             @Override
            public void run() {
                try {
                    RestManager.getPublic().updateProgressUpload(type, uuid, String.valueOf(percent));
                } catch (RetrofitError ignore) {}
            }
        });
    }

    /**
     * Counts, by a database query on each call, the UploadFiles rows whose status is neither
     * STATUS_WAIT_FOR_DELETE nor STATUS_FILE_NOT_FOUND.
     */
    protected int getFileCounter() {
        return new Select().from(UploadFiles.class)
                .where("status != ? and status != ? ", UploadFiles.STATUS_WAIT_FOR_DELETE, UploadFiles.STATUS_FILE_NOT_FOUND).count();
    }

    /**
     * Logs the error, marks a non-null record STATUS_FILE_UNKNOWN_ERROR and returns the exception
     * for the caller to throw; client errors carry no AWS code or type, so both are empty.
     */
    private AwsUploadException createAWSException(AmazonClientException ace, UploadFiles uploadFile) {
        System.out.println("Caught an AmazonClientException.");
        System.out.println("Error Message: " + ace.getMessage());
        if (uploadFile != null) {
            uploadFile.setStatus(UploadFiles.STATUS_FILE_UNKNOWN_ERROR);
            uploadFile.save();
        }
        return new AwsUploadException(ace.getMessage(), "", "");
    }

    /**
     * Like the client version, but keeps the AWS error code and error type name.
     */
    private AwsUploadException createAWSException(AmazonServiceException ase, UploadFiles uploadFile) {
        System.out.println("Caught an AmazonServiceException.");
        System.out.println("Error Message:    " + ase.getMessage());
        System.out.println("HTTP Status Code: " + ase.getStatusCode());
        System.out.println("AWS Error Code:   " + ase.getErrorCode());
        System.out.println("Error Type:       " + ase.getErrorType());
        System.out.println("Request ID:       " + ase.getRequestId());
        if (uploadFile != null) {
            uploadFile.setStatus(UploadFiles.STATUS_FILE_UNKNOWN_ERROR);
            uploadFile.save();
        }
        return new AwsUploadException(ase.getMessage(), ase.getErrorCode(), ase.getErrorType().name());
    }

    /**
     * Builds a new S3 client with Cognito identity-pool credentials; Cognito uses its own region
     * setting when non-empty, otherwise the uploading region, while S3 always uses the uploading
     * region.
     */
    protected static AmazonS3 createAmazonS3Client(Context context, LvgSettings lvgSetting) {
        String currentRegion = lvgSetting.getUploadingRegion();
        if (lvgSetting.getUploadingRegionCognito() != null && !lvgSetting.getUploadingRegionCognito().isEmpty()) {
            currentRegion = lvgSetting.getUploadingRegionCognito();
        }

        AWSCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                lvgSetting.getUploadingIdentityPoolId(),
                Regions.fromName(currentRegion),
                clientConfiguration(currentRegion, "cognito-identity")
        );
        return new AmazonS3Client(credentialsProvider, clientConfiguration(lvgSetting.getUploadingRegion(), "s3"));
    }

    /**
     * The SDK takes a service's host from its region metadata (which the regions file override can replace) but
     * the protocol only from the client configuration: a host the metadata marks as HTTP only is spoken to over HTTP.
     */
    private static ClientConfiguration clientConfiguration(String regionName, String service) {
        ClientConfiguration configuration = new ClientConfiguration();
        Region region = Region.getRegion(Regions.fromName(regionName));
        if (region != null && region.isServiceSupported(service) && !region.hasHttpsEndpoint(service)) {
            configuration.setProtocol(Protocol.HTTP);
        }
        return configuration;
    }

    /**
     * With settings ready, returns the cached client, building it once if absent; otherwise
     * fetches settings from the server on this thread, stores them and builds and caches a new
     * client. A RetrofitError is emailed and gives null, which callers turn into
     * AwsClientNotReadyException or failure().
     */
    protected static AmazonS3 createAmazonS3Service(Context context) {
        AmazonS3 amazonS3Client = null;

        if (CommonSingleton.getInstance().getServerSetting().isAWSUploadSettingReady()) {
            if (CommonSingleton.getInstance().getAwsClient() == null) {
                AmazonS3 amazonS3 = createAmazonS3Client(context, CommonSingleton.getInstance().getServerSetting());
                CommonSingleton.getInstance().setAwsClient(amazonS3);
            }
            amazonS3Client = CommonSingleton.getInstance().getAwsClient();
        } else {
            try {
                LvgSettings lvgSetting = RestManager.getPublic().getSettings();
                CommonSingleton.getInstance().setServerSetting(lvgSetting);
                AmazonS3 amazonS3 = createAmazonS3Client(context, lvgSetting);
                CommonSingleton.getInstance().setAwsClient(amazonS3);
                amazonS3Client = CommonSingleton.getInstance().getAwsClient();
            } catch (RetrofitError ex) {
                ex.printStackTrace();
                SendEmail.sendTO(context
                        , SendEmail.Result.CRITICAL
                        , "Can't get settings from sever, AWS service critical error,"
                        , ex.getMessage()
                        , null);
            }
        }

        return amazonS3Client;
    }

    /**
     * Runs the lookup on the CommonSingleton executor and passes the result, which may be null, to
     * the callback on that thread.
     */
    public static void createAmazonS3Service(final Context context, final OnAmazonS3ServiceCreated onAmazonS3ServiceCreated) {
        CommonSingleton.submit(new Runnable() {
            @Override
            public void run() {
                AmazonS3 amazonS3 = createAmazonS3Service(context);
                onAmazonS3ServiceCreated.created(amazonS3);
            }
        });
    }

    /**
     * Uploads to the caller's bucket and key on the executor, taking only the region from
     * settings; success() follows only when both the put and checkIfUploadCompleted for uuidHash
     * succeed, while a null client, missing settings or any of the three caught errors calls
     * failure().
     */
    public static void uploadFileToAmazonS3(
            final Context context,
            final String uuidHash,
            final String bucketName,
            final String keyName,
            final File file,
            final OnAmazonS3UploadResult onAmazonS3UploadResult) {

        CommonSingleton.submit(new Runnable() {
            @Override
            public void run() {
                AmazonS3 amazonS3Client = createAmazonS3Service(context);

                if (amazonS3Client == null) {
                    Log.e(TAG, "Aws client not ready, LvgSetting not contain AWS setting or network error");
                    onAmazonS3UploadResult.failure();
                    return;
                }

                LvgSettings lvgSetting = CommonSingleton.getInstance().getServerSetting();

                if (lvgSetting == null) {
                    Log.e(TAG, "LvgSetting is null or empty");
                    onAmazonS3UploadResult.failure();
                    return;
                }

                amazonS3Client.setRegion(Region.getRegion(Regions.fromName(lvgSetting.getUploadingRegion())));

                try {
                    PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, keyName, file);
                    putObjectRequest.setGeneralProgressListener(new ProgressListener() {
                        @Override
                        public void progressChanged(ProgressEvent progressEvent) {
                            // Each event is forwarded unthrottled, unlike the per-megabyte reports
                            // in uploadFileAWS.
                            onAmazonS3UploadResult.progress(progressEvent);
                        }
                    });

                    amazonS3Client.putObject(putObjectRequest);
                    RestManager.getPublic().checkIfUploadCompleted(uuidHash);
                    onAmazonS3UploadResult.success();
                } catch (AmazonServiceException ase) {
                    onAmazonS3UploadResult.failure();
                    ase.printStackTrace();
                } catch (AmazonClientException ace) {
                    onAmazonS3UploadResult.failure();
                    ace.printStackTrace();
                } catch (RetrofitError error) {
                    onAmazonS3UploadResult.failure();
                    error.printStackTrace();
                }
            }
        });
    }

    /**
     * Receives the result of the asynchronous createAmazonS3Service, null when the settings could
     * not be fetched.
     */
    public interface OnAmazonS3ServiceCreated {
        void created(AmazonS3 amazonS3);
    }

    /**
     * progress may fire many times before success or failure ends an uploadFileToAmazonS3 call.
     */
    public interface OnAmazonS3UploadResult {
        void progress(ProgressEvent progressEvent);

        void failure();

        void success();
    }
}
