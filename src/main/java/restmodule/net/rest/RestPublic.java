/*
 * Calls the IPublic endpoints: API versions, settings, login, password reset, chunk upload, and
 * upload progress and completion checks. Three services share that interface. publicService and
 * privateService differ in header kind, and chunkUploadService uses public headers on the
 * long-operation client. Settings go through publicService only when the app type is
 * LibraryVariants.BASE, and through privateService otherwise.
 */
package restmodule.net.rest;

import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Chunk;
import restmodule.models.LvgSettings;
import restmodule.models.ResetPassword;
import restmodule.models.Session;
import restmodule.models.ValidApi;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

import rx.Observable;

public class RestPublic extends Rest {
    IRestApi.IPublic publicService;

    IRestApi.IPublic privateService;

    IRestApi.IPublic chunkUploadService;

    public RestPublic(Executor executor) {
        publicService = createPublicThreadService(IRestApi.IPublic.class, null, uiHTTPNormalClient, RestAdapter.LogLevel.BASIC);
        privateService = createPrivetThreadService(IRestApi.IPublic.class, null, uiHTTPNormalClient, RestAdapter.LogLevel.BASIC);
        chunkUploadService = createPublicThreadService(IRestApi.IPublic.class, null, srvHTTPLongOperationClient, RestAdapter.LogLevel.BASIC);
    }

    public void getApiVersions(Callback<List<ValidApi>> callback) {
        publicService.getApiVersions(getAppName(), getOsName(), getAppVersion(), callback);
    }

    /**
     * The callback, Rx and blocking settings methods all branch on the same app type check, made
     * at call time.
     */
    public void getSettings(Callback<LvgSettings> callback) {
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.BASE) {
            publicService.getSettings(getAppName(), getOsName(), getAppVersion(), callback);
        } else {
            privateService.getSettings(getAppName(), getOsName(), getAppVersion(), callback);
        }
    }

    public Observable<LvgSettings> getSettingsRx() {
        return CommonSingleton.getInstance().getAppType() == LibraryVariants.BASE ? publicService.getSettingsRx(getAppName(), getOsName(), getAppVersion()) :
               privateService.getSettingsRx(getAppName(), getOsName(), getAppVersion());
    }

    public LvgSettings getSettings() {
        return CommonSingleton.getInstance().getAppType() == LibraryVariants.BASE ? publicService.getSettings(getAppName(), getOsName(), getAppVersion()) :
               privateService.getSettings(getAppName(), getOsName(), getAppVersion());
    }

    /**
     * The chunk is sent with public headers on the long-operation client as an octet-stream part
     * named "file". offset and chunkSize are forwarded exactly as given.
     */
    public Chunk postChunk(String fileUUID, String fileType, long offset, long chunkSize, byte[] chunkBuffer) throws ENoAuthSession, EUserFromOtherTenant {
        return chunkUploadService.postChunk(fileUUID, fileType, offset, chunkSize, new TypedFileFromBytes("application/octet-stream", "file", chunkBuffer));
    }

    public void login(String email, String password, Callback<Session> callback) {
        publicService.postAuth(email, password, callback);
    }

    public void resetPassword(String email, Callback<ResetPassword> callback) {
        publicService.postResetPassword(email, callback);
    }

    public void updateProgressUpload(String type, String fileUUID, String progress) {
        publicService.updateProgressUpload(type, fileUUID, progress);
    }

    /**
     * The MD5 is computed from the local file at call time, and nothing is sent if the file no
     * longer exists. The photo UUID is used for TYPE_PHOTO rows and the video UUID for every other
     * type.
     */
    public void checkIfUploadCompleted(UploadFiles uploadFiles) {
        File file = new File(uploadFiles.getFilePath());

        if (file.exists()) {
            String md5 = FileUtils.getMD5(uploadFiles.getFilePath());

            checkIfUploadCompleted(uploadFiles.getTypeAsString(), uploadFiles.getType() == UploadFiles.TYPE_PHOTO ? uploadFiles.getPhotoUUID() : uploadFiles.getVideoUUID(), md5);
        }
    }

    /**
     * Uses the checksum stored on the PhotoFiles row instead of recomputing it, with the type
     * fixed to "Photo".
     */
    public void checkIfUploadCompleted(PhotoFiles photoFiles) {
        checkIfUploadCompleted("Photo", photoFiles.getPhotoUUID(), photoFiles.getCheckSum());
    }

    /**
     * Both object-based overloads funnel into this form. RetrofitError is unchecked, so request
     * failures reach callers as runtime exceptions.
     */
    private void checkIfUploadCompleted(String type, String fileUUID, String checkSum) throws RetrofitError {
        publicService.checkIfUploadCompleted(type, fileUUID, checkSum);
    }

    /**
     * Queries completion by job id through a separate endpoint overload, without any local file
     * check.
     */
    public void checkIfUploadCompleted(String jobID) {
        publicService.checkIfUploadCompleted(jobID);
    }




    /**
     * Lets the chunk body carry a file name, because TypedByteArray alone supplies none for the
     * multipart part.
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
