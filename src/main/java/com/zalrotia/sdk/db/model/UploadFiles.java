package com.zalrotia.sdk.db.model;

import android.content.Context;
import android.util.SparseArray;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.log.audit.AuditStreamQualityType;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Модель информации о загружаемом файле.
 * <p/>
 * Занимается обработкой и хранением информации об загружаемых на сервер файлах.
 */
@Table(name = "upload_files", id = "_id")
public class UploadFiles extends Model {

    /* Типы загружаемых файлов */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_PHOTO = 1;

    /* Cтатусы загрузки файла */
    public static final int STATUS_PREPARE = -3;
    public static final int STATUS_PREPARE_CHECKSUM = -2;
    public static final int STATUS_READY = -1;
    public static final int STATUS_UPLOADING = 0;
    public static final int STATUS_UPLOAD_SUCCESS = 1;
    public static final int STATUS_FILE_NOT_FOUND = 150;
    public static final int STATUS_FILE_ACCESS_DENIED = 160;
    public static final int STATUS_FILE_UNKNOWN_ERROR = 170;
    //если не удалось закачать на сервер тикеты демонстрации
    public static final int STATUS_FILE_TICKET_SYNC_ERROR = 140;
    public static final int STATUS_FILE_NETWORK_ERROR = 90;
    // Если ссылка само клипа еще не существует или не подготовлена
    public static final int STATUS_PREPARE_VIDEO_LINK = -4;
    public static final int STATUS_WAIT_FOR_DELETE = -5;

    /* Приоритеты загрузки */
    public static final int PRIORITY_UPLOAD_OVER_WI_FI = 1000;
    public static final int PRIORITY_UPLOAD_HIGH = 900;
    public static final int PRIORITY_UPLOAD_NORMAL = 800;
    public static final int PRIORITY_UPLOAD_LOW = 700;
    /**
     * Соответствие кодов статусов и приоритетов их строковым названиям
     */
    private final static SparseArray<String> CODE_TO_NAME = new SparseArray<>();

    static {
        CODE_TO_NAME.append(STATUS_PREPARE, "STATUS_PREPARE");
        CODE_TO_NAME.append(STATUS_PREPARE_CHECKSUM, "STATUS_PREPARE_CHECKSUM");
        CODE_TO_NAME.append(STATUS_READY, "STATUS_READY");
        CODE_TO_NAME.append(STATUS_UPLOADING, "STATUS_UPLOADING");
        CODE_TO_NAME.append(STATUS_UPLOAD_SUCCESS, "STATUS_UPLOAD_SUCCESS");
        CODE_TO_NAME.append(STATUS_FILE_TICKET_SYNC_ERROR, "STATUS_FILE_TICKET_SYNC_ERROR");
        CODE_TO_NAME.append(STATUS_FILE_NOT_FOUND, "STATUS_FILE_NOT_FOUND");
        CODE_TO_NAME.append(STATUS_FILE_ACCESS_DENIED, "STATUS_FILE_ACCESS_DENIED");
        CODE_TO_NAME.append(STATUS_FILE_UNKNOWN_ERROR, "STATUS_FILE_UNKNOWN_ERROR");
        CODE_TO_NAME.append(STATUS_FILE_NETWORK_ERROR, "STATUS_FILE_NETWORK_ERROR");

        CODE_TO_NAME.append(PRIORITY_UPLOAD_OVER_WI_FI, "PRIORITY_UPLOAD_OVER_WI_FI");
        CODE_TO_NAME.append(PRIORITY_UPLOAD_HIGH, "PRIORITY_UPLOAD_HIGH");
        CODE_TO_NAME.append(PRIORITY_UPLOAD_NORMAL, "PRIORITY_UPLOAD_NORMAL");
        CODE_TO_NAME.append(PRIORITY_UPLOAD_LOW, "PRIORITY_UPLOAD_LOW");
    }

    @Column(name = "id")
    private long id;
    @Column(name = "Claims")
    private Claims claims;
    @Column(name = "Demonstrations")
    private Demonstrations demonstrations;
    @Column(name = "Users")
    private Users users;
    @Column(name = "demonstration_id")
    private int demonstrationId;
    @Column(name = "claim_id")
    private int claimId;
    @Column(name = "demonstration_uuid_hash")
    private String demonstrationUUID;
    @Column(name = "video_uuid_hash")
    private String videoUUID;
    @Column(name = "photo_uuid_hash")
    private String photoUUID;
    @Column(name = "photo_position")
    private String position;
    @Column(name = "file_path")
    private String filePath;
    @Column(name = "thumbnail_path")
    private String thumbnailPath;
    @Column(name = "is_upload_chunk")
    private boolean isUploadChunk;
    @Column(name = "status")
    private int status;
    @Column(name = "type")
    private int type;
    @Column(name = "create_file")
    private long createFile;
    @Column(name = "sync_timestamp")
    private long syncTimestamp;
    @Column(name = "offset")
    private long offset;
    @Column(name = "checksum")
    private String checksum;
    @Column(name = "latitude")
    private double latitude;
    @Column(name = "longitude")
    private double longitude;
    @Column(name = "duration")
    private int duration;
    @Column(name = "file_size")
    private long fileSize;
    @Column(name = "audio_status")
    private int audioStatus;
    @Column(name = "videoBitrate")
    private int videoBitrate;
    @Column(name = "width")
    private int width;
    @Column(name = "height")
    private int height;
    @Column(name = "audioChannels")
    private int audioChannels;
    @Column(name = "audioBitrate")
    private int audioBitrate;
    @Column(name = "fps")
    private int fps;
    @Column(name = "auditStreamType")
    private AuditStreamQualityType auditStreamType;

    @Column(name = "isCallStatus")
    private boolean isCallStatus;
    @Column(name = "demonstrationCode")
    private String demonstrationCode;
    @Column(name = "demo_request_id")
    private String demoRequestID;
    @Column(name = "video_request_id")
    private String videoRequestID;
    @Column(name = "photo_request_id")
    private String photoRequestID;
    /**
     * Код безопасной загрузки в amazon aws клипа
     */
    @Column(name = "aws_key")
    private String awsKey;
    /**
     * Протокол загрузки клипа
     */
    @Column(name = "aws_policy")
    private String awsPolicy;
    /**
     * Протко дл без опасной загрузки в amazon aws клипа
     */
    @Column(name = "aws_signature")
    private String awsSignature;
    /**
     * При загрузке в aws s3 файла приходит код загрузки
     */
    @Column(name = "aws_uploadId")
    private String awsUploadId;
    /**
     * Загружается ли файл на AWS S3
     */
    @Column(name = "aws_is_upload")
    private boolean awsIsUpload;
    @Column(name = "upload_priority")
    private int uploadPriority = PRIORITY_UPLOAD_NORMAL;
    /**
     * Ссылка на видео, к которому принадлежит данное фото, или для которого оно
     * предназначено. Статус записи по этой ссылке сопоставляется с флагом <br>
     * <code>{@link #STATUS_PREPARE_VIDEO_LINK}</code>
     */
    @Column(name = "video_link_id")
    private long videoLinkId;
    /**
     * Время установки {@link #videoLinkId}. Если видео по ссылке готовится дольше
     * тайм-аута, метод {@link #validateLinkVideo()} вернет
     * {@link com.zalrotia.sdk.db.model.UploadFiles.LinkVideoValidateStatus#INVALID_VIDEO_LINK}
     */
    @Column(name = "create_link_timestamp")
    private long createLinkTimestamp;

    /**
     * Функция создания отладочной задачи
     *
     * @param context  Контекст
     * @param claims   Тикет
     * @param type     Тип
     * @param tmpFile  собственно файл
     * @param duration Длинноста
     * @return загрузочная задача
     */
    public static UploadFiles createDebugUploadFiles(Context context, Claims claims, int type, File tmpFile,
                                                     int duration) {
        LatLng coord = CommonSingleton.getInstance().getCurrentLocation();
        UploadFiles file = new UploadFiles();
        file.setStatus(STATUS_PREPARE);
        file.setClaims(claims);
        file.setDemonstration(CommonSingleton.getInstance().stopOfflineDemonstration(claims));
        Users user = Users.getUserBySession(SessionPrefs.getSession(context));
        file.setUser(user);
        file.setType(type);
        file.setFilePath(tmpFile.getAbsolutePath());
        file.setCreateFile(new Date());
        file.setFileSize(tmpFile.length());
        file.setUploadChunk(true);
        file.setSyncTimestamp(System.currentTimeMillis());
        file.setCallStatus(CommonSingleton.getInstance().isCall());
        if (coord != null) {
            file.setLongitude(coord.longitude);
            file.setLatitude(coord.latitude);
        }
        if (type == TYPE_VIDEO) {
            file.setVideoBitrate(2000000);
            file.setDuration(duration);
            file.setWidth(720);
            file.setHeight(480);
            file.setFps(30);
            StreamQualityMode streamQualityMode = CommonSingleton.getInstance().getStreamQualityMode();
            file.setAuditStreamType(AuditStreamQualityType.getType(streamQualityMode));
        }
        file.setUploadPriority(PRIORITY_UPLOAD_NORMAL);
        file.save();
        return file;
    }

    /**
     * Функция создает пустую запись оффлайн видео в статусе подготовки ссылки
     *
     * @return загрузочная задача
     */
    public static UploadFiles createEmptyOfflineVideoUploadFile() {
        UploadFiles videoFile = new UploadFiles();
        videoFile.setStatus(UploadFiles.STATUS_PREPARE_VIDEO_LINK);
        videoFile.save();
        return videoFile;
    }

    /**
     * Функция возвращает время синхранизации
     *
     * @return время синхронизации
     */
    public long getSyncTimestamp() {
        return syncTimestamp;
    }

    /**
     * Функция устанавливает время синхронизации
     *
     * @param syncTimestamp время синхронизации 
     */
    public void setSyncTimestamp(long syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }

    /**
     * Функция устанавливает bi-directional many-to-one association to Claims
     *
     * @param claims тикет
     */
    public void setClaims(Claims claims) {
        this.claims = claims;
    }

    /**
     * Функция возвращает bi-directional many-to-one association to Claims
     *
     * @return тикет
     */
    public Claims getClaims() {
        return this.claims;
    }

    /**
     * Функция возвращает bi-directional many-to-one association to Demonstrations
     *
     * @return демонстрация
     */
    public Demonstrations getDemonstration() {
        return this.demonstrations;
    }

    /**
     * Функция устанавливает bi-directional many-to-one association to Demonstrations
     *
     * @param demonstrations демонстрация
     */
    public void setDemonstration(Demonstrations demonstrations) {
        this.demonstrations = demonstrations;
    }

    /**
     * Функция возвращает bi-directional many-to-one association to Users
     *
     * @return пользователь
     */
    public Users getUser() {
        return this.users;
    }

    /**
     * Функция устанавливает bi-directional many-to-one association to Users
     *
     * @param user пользователь
     */
    public void setUser(Users user) {
        this.users = user;
    }

    /**
     * Функция подготавливает файл и вычисляет контрольную сумму
     */
    public void prepareFileCalcChecksum() {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                checksum = FileUtils.getSha256(filePath);
                status = STATUS_PREPARE_CHECKSUM;
                save();
                return;
            }
        }
        status = STATUS_FILE_NOT_FOUND;
        save();
    }

    /**
     * Функция высчитывает контрольную сумму по пути к файлу
     *
     * @return контрольная сумма
     */
    public String calcChecksum() {
        return FileUtils.getSha256(filePath);
    }

    public String getChecksum() {
        return checksum;
    }

    /**
     * Функция возвращает путь до превью
     *
     * @return путь до превью
     */
    public String getThumbnailPath() {
        return thumbnailPath;
    }

    /**
     * Функция устанавливает путь до превью
     *
     * @param thumbnailPath путь до превью
     */
    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * Функция проверяет загружаются ли файлы на AWS S3
     *
     * @return {@code true} если да, ирначе {@code false}
     */
    public boolean isAwsIsUpload() {
        return awsIsUpload;
    }

    /**
     * Функция устанавливает загружаются ли файлы на AWS S3
     *
     * @param awsIsUpload загружается
     */
    public void setAwsIsUpload(boolean awsIsUpload) {
        this.awsIsUpload = awsIsUpload;
    }

    /**
     * Функция возвращает UUID фото
     *
     * @return UUID фото
     */
    public String getPhotoUUID() {
        return photoUUID;
    }

    /**
     * Функция устанавливает UUID фото
     *
     * @param photoUUID UUID фото
     */
    public void setPhotoUUID(String photoUUID) {
        this.photoUUID = photoUUID;
    }

    /**
     * Функция возвращает UUID демонстрации
     *
     * @return UUID демонстрации
     */
    public String getDemonstrationUUID() {
        return demonstrationUUID;
    }

    /**
     * Функция устанавливает UUID демонстрации
     *
     * @param demonstrationUUID UUID демонстрации
     */
    public void setDemonstrationUUID(String demonstrationUUID) {
        this.demonstrationUUID = demonstrationUUID;
    }

    /**
     * Функция возвращает UUID видео
     *
     * @return UUID видео
     */
    public String getVideoUUID() {
        return videoUUID;
    }

    /**
     * Функция устанавливает UUID видео
     *
     * @param videoUUID UUID видео
     */
    public void setVideoUUID(String videoUUID) {
        this.videoUUID = videoUUID;
    }

    /**
     * Функция возвращает путь до файла
     *
     * @return путь до файла
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Функция устанавливает путь до файла
     *
     * @param filePath путь до файла
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Функция возвращает изверно ли загрузка по частям
     *
     * @return изверно ли загрузка по частям
     */
    public boolean isUploadChunk() {
        return isUploadChunk;
    }

    /**
     * Функция устанавливает извесно ли загрузка по частям
     *
     * @param isUploadChunk извесно ли загрузка по частям
     */
    public void setUploadChunk(boolean isUploadChunk) {
        this.isUploadChunk = isUploadChunk;
    }

    /**
     * Функция возвращает сдвиг
     *
     * @return сдвиг
     */
    public long getOffset() {
        return offset;
    }

    /**
     * Функция устанавливает сдвиг
     *
     * @param offset сдвиг
     */
    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Функция возвращает размер файла
     *
     * @return размер файла
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Функция устанавливает размер файла
     *
     * @param fileSize размер файла
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Функция возвращает состояние файла
     *
     * @return состояние файла
     */
    public int getStatus() {
        return status;
    }

    /**
     * Функция устанавливает состояние файла
     *
     * @param status состояние файла
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Функция возвращает тип файла
     *
     * @return тип файла
     */
    public int getType() {
        return type;
    }

    /**
     * Функция устанавливает тип файла
     *
     * @param type тип файла
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Функция устанавливает контрольную сумму файла
     *
     * @param checksum контрольная сумма файла
     */
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * Функция возвращает долготу
     *
     * @return долгота
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Функция устанавливает долготу
     *
     * @param longitude долгота
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Функция возвращает широту
     *
     * @return широта
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Функция устанавливает широту
     *
     * @param latitude широта
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Функция возвращает длинность видео
     *
     * @return длинность видео
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Функция устанавливает длинность видео
     *
     * @param duration длинность видео
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Функция возвращает состояние аудио
     *
     * @return состояние аудио
     */
    public int getAudioStatus() {
        return audioStatus;
    }

    /**
     * Функция устанавливает состояние аудио
     *
     * @param audioStatus состояние аудио
     */
    public void setAudioStatus(int audioStatus) {
        this.audioStatus = audioStatus;
    }

    /**
     * Функция возвращает битрейт видео
     *
     * @return битрейт видео
     */
    public int getVideoBitrate() {
        return videoBitrate;
    }

    /**
     * Функция устанавливает битрейт видео
     *
     * @param videoBitrate битрейт видео
     */
    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    /**
     * Функция возвращает ширину видео
     *
     * @return ширина видео
     */
    public int getWidth() {
        return width;
    }

    /**
     * Функция устанавливает ширину видео
     *
     * @param width ширина видео
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Функция возвращает высоту видео
     *
     * @return высота видео
     */
    public int getHeight() {
        return height;
    }

    /**
     * Функция устанавливает высоту видео
     *
     * @param height высота видео
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Функции возвращает количество аудио каналов
     *
     * @return количество аудио каналов
     */
    public int getAudioChannels() {
        return audioChannels;
    }

    /**
     * Функция устанавливает количество аудио каналов
     *
     * @param audioChannels количество аудио каналов
     */
    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    /**
     * Функция возвращает частоту аудио
     *
     * @return частота аудио
     */
    public int getAudioBitrate() {
        return audioBitrate;
    }

    /**
     * Функция устанавливает частоту аудио
     *
     * @param audioBitrate частота аудио
     */
    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    /**
     * Функция возвращает количество кадров в секунду
     *
     * @return количестов кадров в секунду
     */
    public int getFps() {
        return fps;
    }

    /**
     * Функция устанавливает количество кадров в секунду
     *
     * @param fps количестов кадров в секунду
     */
    public void setFps(int fps) {
        this.fps = fps;
    }

    public AuditStreamQualityType getAuditStreamType() {
        return auditStreamType;
    }

    /**
     * Функция устанавливает качество потока
     *
     * @param streamType качество потока
     * @see com.zalrotia.sdk.log.audit.AuditStreamQualityType
     * @see com.zalrotia.sdk.helpers.online.quality.StreamQualityMode
     */
    public void setAuditStreamType(AuditStreamQualityType streamType) {
        this.auditStreamType = streamType;
    }

    /**
     * Функция проверяет во время звонка или нет
     *
     * @return {@code true} если во время звонка , иначе {@code false}
     */
    public boolean isCallStatus() {
        return isCallStatus;
    }

    /**
     * Функция устанавливает состояние звонка
     *
     * @param isCallStatus {@code true} если идет звонок , иначе {@code false}
     */
    public void setCallStatus(boolean isCallStatus) {
        this.isCallStatus = isCallStatus;
    }

    /**
     * Функция возвращает код демонстрации
     *
     * @return код демонстрации
     */
    public String getDemonstrationCode() {
        return demonstrationCode;
    }

    /**
     * Функция устанавливает код демонстрации
     *
     * @param demonstrationCode код демонстрации
     */
    public void setDemonstrationCode(String demonstrationCode) {
        this.demonstrationCode = demonstrationCode;
    }

    /**
     * Функция возвращает id тикета
     *
     * @return id тикета
     */
    public int getClaimId() {
        return claimId;
    }

    /**
     * Функция устанавливает id тикета
     *
     * @param claimId id тикета
     */
    public void setClaimId(int claimId) {
        this.claimId = claimId;
    }

    /**
     * Функция возвращает id демонстрации
     *
     * @return id демонстрации
     */
    public int getDemonstrationId() {
        return demonstrationId;
    }

    /**
     * Функция устанавливает id демонстрации
     *
     * @param demonstrationId id демонстрации
     */
    public void setDemonstrationId(int demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    /**
     * Функция возвращает тип файла в строковом виде
     *
     * @return тип файла в строковом виде
     */
    public String getTypeAsString() {
        return getType() == UploadFiles.TYPE_VIDEO ? "Video" : "Photo";
    }

    /**
     * Функция возвращает время создания файла
     *
     * @return время создания файла
     */
    public String getCreateFile() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        return dateFormat.format(new Date(createFile));
    }

    /**
     * Функция возвращает дату время создания файла
     *
     * @return дата время создания файла
     */
    public String getCreateFileDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(new Date(createFile));
    }

    /**
     * Функция возвращает дату время в UTC формате создания файла
     *
     * @return дата время в UTC формате создания файла
     */
    public String getCreateFileDateInUTC() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(createFile));
    }

    /**
     * Функция устанавливает дату создания файла
     *
     * @param createFile дата создания файла
     */
    public void setCreateFile(Date createFile) {
        this.createFile = createFile.getTime();
    }

    /**
     * Функция возвращает загружено ли
     *
     * @return загружено ли
     */
    public boolean isUploaded() {
        return offset >= fileSize;
    }

    /**
     * Функция возвращает ID запроса демо
     *
     * @return ID запроса демо
     */
    public String getDemoRequestID() {
        return demoRequestID;
    }

    /**
     * Функция устанавливает ID запроса демо
     *
     * @param demoRequestID ID запроса демо
     */
    public void setDemoRequestID(String demoRequestID) {
        this.demoRequestID = demoRequestID;
    }

    /**
     * Функция возвращает ID запроса видео
     *
     * @return ID запроса видео
     */
    public String getVideoRequestID() {
        return videoRequestID;
    }

    /**
     * Функция устанавливает ID запроса видео
     *
     * @param videoRequestID ID запроса видео
     */
    public void setVideoRequestID(String videoRequestID) {
        this.videoRequestID = videoRequestID;
    }

    /**
     * Функция возвращает ID запроса фото
     *
     * @return ID запроса фото
     */
    public String getPhotoRequestID() {
        return photoRequestID;
    }

    /**
     * Функция устанавливает ID запроса фото
     *
     * @param photoRequestID ID запроса фото
     */
    public void setPhotoRequestID(String photoRequestID) {
        this.photoRequestID = photoRequestID;
    }

    /**
     * Функция возвращает код безопасной загрузки для AWS S3
     *
     * @return код безопасной загрузки для AWS S3
     */
    public String getAwsKey() {
        return awsKey;
    }

    /**
     * Функция устанавливает код безопасной загрузки для AWS S3
     *
     * @param awsKey код безопасной загрузки для AWS S3
     */
    public void setAwsKey(String awsKey) {
        this.awsKey = awsKey;
    }

    /**
     * Функция возвращает код без опастности загрузки для AWS S3
     *
     * @return код без опастности загрузки для AWS S3
     */
    public String getAwsPolicy() {
        return awsPolicy;
    }

    /**
     * Функция устанавливает код без опасности загрузки для AWS S3
     *
     * @param awsPolicy код без опасности загрузки для AWS S3
     */
    public void setAwsPolicy(String awsPolicy) {
        this.awsPolicy = awsPolicy;
    }

    /**
     * Функция возвращает подпись безопасной загрузки для AWS S3
     *
     * @return подпись безопасной загрузки для AWS S3
     */
    public String getAwsSignature() {
        return awsSignature;
    }
    
    /**
     * Функция устанавливает код без опасности загрузки для AWS S3
     *
     * @param awsSignature код без опасности загрузки для AWS S3
     */
    public void setAwsSignature(String awsSignature) {
        this.awsSignature = awsSignature;
    }

    /**
     * Функция возвращает код загрузки фала на AWS S3
     *
     * @return код загрузки файла на AWS S3
     */
    public String getAwsUploadId() {
        return awsUploadId;
    }

    /**
     * Функция устанавливает код загрузки зала на AWS S3
     *
     * @param awsUploadId код загрузки файла на AWS S3
     */
    public void setAwsUploadId(String awsUploadId) {
        this.awsUploadId = awsUploadId;
    }

    /**
     * Функция проверяет наличие всех параметров
     *
     * @return {@code true} если все параметры валидны
     */
    public boolean isAwsValidation() {
        return awsKey != null && awsPolicy != null && awsSignature != null;
    }

    /**
     * Функция проверяет наличие параметра {@link #awsUploadId}
     *
     * @return {@code true} если параметр awsUploadId отсутствует
     */
    public boolean isAwsUploadIdValidation() {
        return awsUploadId == null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Parent: " + super.toString() + "\n");
        sb.append("Type: " + getTypeAsString() + "\n");
        sb.append("Upload status: " + CODE_TO_NAME.get(status) + "\n");
        sb.append("File create: " + getCreateFile() + "\n");
        sb.append("offset: " + offset + "\n");
        sb.append("fileSize: " + fileSize + "\n");
        sb.append("checksum: " + checksum + "\n");
        sb.append("claimId: " + (getClaims() != null ? getClaims().getTicketId() : null) + "\n");
        sb.append("demonstrationId: " + demonstrationId + "\n");
        sb.append("demonstrationUUID: " + demonstrationUUID + "\n");
        sb.append("demonstrationCode: " + demonstrationCode + "\n");
        sb.append("videoUUID: " + videoUUID + "\n");
        sb.append("demoRequestID: " + demoRequestID + "\n");
        sb.append("videoRequestID: " + videoRequestID + "\n");
        sb.append("photoRequestID: " + photoRequestID + "\n");
        sb.append("Upload priority: " + CODE_TO_NAME.get(uploadPriority) + "\n");
        return sb.toString();
    }

    /**
     * Функция возвращает приоритет загрузки
     *
     * @return приоритет загрузки
     * @see #PRIORITY_UPLOAD_HIGH
     * @see #PRIORITY_UPLOAD_LOW
     * @see #PRIORITY_UPLOAD_NORMAL
     * @see #PRIORITY_UPLOAD_OVER_WI_FI
     */
    public int getUploadPriority() {
        return uploadPriority;
    }

    /**
     * Функция устанавливает приоритет загрузки
     *
     * @param uploadPriority приоритет
     * @see #PRIORITY_UPLOAD_HIGH
     * @see #PRIORITY_UPLOAD_LOW
     * @see #PRIORITY_UPLOAD_NORMAL
     * @see #PRIORITY_UPLOAD_OVER_WI_FI
     */
    public void setUploadPriority(int uploadPriority) {
        this.uploadPriority = uploadPriority;
    }

    /**
     * 
     * The enumeration representing the LinkVideoValidateStatus type. 
     * Meaning that the video link can be:
     * <p/>
     * INVALID_VIDEO_LINK is a linked video that has been in
     * {@link #STATUS_PREPARE_VIDEO_LINK} for more than 2h; VALID_VIDEO_LINK is a
     * correct link to an existing video file; NO_VIDEO_LINK means the link is
     * {@code zero} (no links), the linked record is missing, or it has neither an
     * existing file nor the {@link #STATUS_PREPARE_VIDEO_LINK} status;
     * VIDEO_LINK_IN_PREPARE_MODE means the linked video is still being prepared
     *
     */
    public enum LinkVideoValidateStatus {
        INVALID_VIDEO_LINK, VALID_VIDEO_LINK, NO_VIDEO_LINK,
        VIDEO_LINK_IN_PREPARE_MODE
    }

    /**
     * Функция устанавливает id ссылки на видео
     *
     * @param videoLinkId id ссылки на видео
     */
    public void setVideoLinkId(long videoLinkId) {
        this.videoLinkId = videoLinkId;
        this.createLinkTimestamp = System.currentTimeMillis();
    }

    /**
     * Функция возвращает правильный статус 
     * <p/>
     * Эта функция вводится для проверки статуса ссылки на видео
     *
     * @return статус ссылки на видео
     */
    public LinkVideoValidateStatus validateLinkVideo() {
        final long VIDEO_LINK_VALIDATION_TIMEOUT = 2 * 60 * 60 * 1000;
        if (videoLinkId > 0) {

            UploadFiles videoFile = new Select().from(UploadFiles.class).where("_ID = ?", videoLinkId)
                    .executeSingle();
            if (videoFile != null) {
                if (videoFile.filePath != null) {
                    File linkVideoFile = new File(videoFile.filePath);
                    if (linkVideoFile.exists()) {
                        return LinkVideoValidateStatus.VALID_VIDEO_LINK;
                    }
                }
                if (videoFile.status == STATUS_PREPARE_VIDEO_LINK) {
                    if (videoLinkId > 0
                        && System.currentTimeMillis() > createLinkTimestamp + VIDEO_LINK_VALIDATION_TIMEOUT) {
                        return LinkVideoValidateStatus.INVALID_VIDEO_LINK;
                    }
                    return LinkVideoValidateStatus.VIDEO_LINK_IN_PREPARE_MODE;
                }
            }
        }
        return LinkVideoValidateStatus.NO_VIDEO_LINK;

    }

    /**
     * Функция возвращает ссылку на видео
     *
     * @return ссылка на видео
     */
    public UploadFiles getLinkVideo() {
        if (validateLinkVideo() == LinkVideoValidateStatus.VALID_VIDEO_LINK) {
            return new Select().from(UploadFiles.class).where("_ID = ?", videoLinkId)
                    .executeSingle();
        }
        return null;

    }

    /**
     * Функция возвращает список ссылок на фотографии
     *
     * @return список ссылок на фотографии
     */
    public List<UploadFiles> getLinkPhotos() {
        return new Select().from(UploadFiles.class)
                .where("video_link_id = ? and status = ?", getId(), STATUS_PREPARE_CHECKSUM).execute();
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
