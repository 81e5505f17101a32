/*
 * Registers photo records with the server, sending metadata and a thumbnail as a named multipart
 * part. createPhotoObjectBackground starts from a stored UploadFiles row: it validates the session
 * and user, builds the thumbnail itself, and links a video only when that video's row is usable.
 * createPhotoObject instead takes ready-made values from the caller and makes no checks.
 * TypedFileFromBytes wraps the thumbnail bytes with a fixed file name.
 */
package restmodule.net.rest;

import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;

import java.io.File;
import java.util.concurrent.Executor;

import restmodule.ECantCreateThumbnail;
import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Photo;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.RestAdapter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class RestPhoto extends Rest {
    IRestApi.IPhoto serviceBackground;
    IRestApi.IPhoto serviceUpload;


    public RestPhoto(Executor executor) {
        serviceBackground = createPrivetThreadService(IRestApi.IPhoto.class, srvHTTPLongOperationClient, executor);
        // Uses the same long-operation client as serviceBackground, but with Retrofit logging set
        // to NONE.
        serviceUpload = createPrivetThreadService(IRestApi.IPhoto.class, executor, srvHTTPLongOperationClient, RestAdapter.LogLevel.NONE);
    }

    public Photo createPhotoObjectBackground(UploadFiles uploadFiles) throws ENoAuthSession, EUserFromOtherTenant, ECantCreateThumbnail {
        if (!SessionPrefs.isSession(sContext)) {
            throw new ENoAuthSession();
        } else if (uploadFiles.getUser() != null && !Users.checkFileLogin(uploadFiles.getUser(), SessionPrefs.getSession(sContext))) {
            throw new EUserFromOtherTenant();
        }

        // The thumbnail is built from the file on disk using the server settings. A null result
        // aborts with ECantCreateThumbnail, so this path never posts without a thumbnail.
        byte bytesThumbnail[] = FileUtils.createThumbnailForUpload(new File(uploadFiles.getFilePath()), CommonSingleton.getInstance().getServerSetting());

        TypedInput typedBytesThumbnail = null;

        if (bytesThumbnail != null) {
            typedBytesThumbnail = new TypedFileFromBytes("application/octet-stream", "file.jpg", bytesThumbnail);
        } else {
            throw new ECantCreateThumbnail();
        }

        String videoUUID = null;
        String position = null;
        UploadFiles uploadVideoFile = uploadFiles.getLinkVideo();
        // videoUUID and position are sent together or not at all. They are skipped when there is
        // no linked video row or when its status is STATUS_FILE_NOT_FOUND. position is read from
        // the photo row, not the video row.
        if (uploadVideoFile != null && uploadVideoFile.getStatus() != UploadFiles.STATUS_FILE_NOT_FOUND) {
            videoUUID = uploadVideoFile.getVideoUUID();
            position = uploadFiles.getPosition();
        }
        // A coordinate of exactly 0 is treated as absent and sent as null: latitude 0.0 gives
        // null, while 12.5 gives "12.5". The file size is sent as its decimal string.
        return serviceBackground.createPhoto(uploadFiles.getPhotoRequestID(),
                uploadFiles.getDemonstrationUUID(),
                videoUUID,
                uploadFiles.getLatitude() != 0 ? String.valueOf(uploadFiles.getLatitude()) : null,
                uploadFiles.getLongitude() != 0 ? String.valueOf(uploadFiles.getLongitude()) : null,
                String.valueOf(uploadFiles.getFileSize()),
                uploadFiles.getChecksum(),
                position,
                typedBytesThumbnail,
                getAppId(),
                getDeviceUUID(),
                uploadFiles.getFilePath());
    }

    /**
     * A null bytesThumbnail sends no thumbnail part, and a null location sends both coordinates as
     * null. The call is synchronous and goes through the unlogged serviceUpload.
     */
    public Photo createPhotoObject(String photoRequestID, String demonstrationUUID, String videoUUID, LatLng location, String fileSize, String checksum, String position,  byte[] bytesThumbnail, String filepath) {
        TypedInput typedBytesThumbnail = null;
        if (bytesThumbnail != null) {
            typedBytesThumbnail = new TypedFileFromBytes("application/octet-stream", "file.jpg", bytesThumbnail);
        }
        return serviceUpload.createPhoto(photoRequestID, demonstrationUUID, videoUUID,
                location != null ? String.valueOf(location.latitude) : null,
                location != null ? String.valueOf(location.longitude) : null,
                fileSize, checksum, position, typedBytesThumbnail, getAppId(), getDeviceUUID(), filepath);
    }

    /**
     * Overrides fileName so the multipart part carries the given name, such as "file.jpg",
     * regardless of the declared mime type.
     */
    public class TypedFileFromBytes extends TypedByteArray {
        private final String filename;

        public TypedFileFromBytes(String mimeType, String filename, byte[] bytes) {
            super(mimeType, bytes);
            this.filename = filename;
        }

        @Override
        public String fileName() {
            return filename;
        }
    }
}
