package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a file chunk. All fields are boxed, so any of them is null when its key is absent.
 */
public class Chunk extends BaseModel {

    @Expose
    private Integer id;

    @Expose
    @SerializedName("file_chunkable_id")
    private Integer fileChunkableId;

    @Expose
    @SerializedName("file_chunkable_type")
    private String fileChunkableType;

    @Expose
    @SerializedName("uuid_hash")
    private String uuidHash;

    /**
     * Held as Integer, so sizes above 2147483647 cannot be represented.
     */
    @Expose
    @SerializedName("file_size")
    private Integer fileSize;
    /**
     * Timestamps stay as the raw strings received; nothing here parses them.
     */
    @Expose
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * @return The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return The fileChunkableId
     */
    public Integer getFileChunkableId() {
        return fileChunkableId;
    }

    /**
     * @param fileChunkableId The file_chunkable_id
     */
    public void setFileChunkableId(Integer fileChunkableId) {
        this.fileChunkableId = fileChunkableId;
    }

    /**
     * @return The fileChunkableType
     */
    public String getFileChunkableType() {
        return fileChunkableType;
    }

    /**
     * @param fileChunkableType The file_chunkable_type
     */
    public void setFileChunkableType(String fileChunkableType) {
        this.fileChunkableType = fileChunkableType;
    }

    /**
     * @return The uuidHash
     */
    public String getUuidHash() {
        return uuidHash;
    }

    /**
     * @param uuidHash The uuid_hash
     */
    public void setUuidHash(String uuidHash) {
        this.uuidHash = uuidHash;
    }

    /**
     * @return The fileSize
     */
    public Integer getFileSize() {
        // Null when file_size was absent; unboxing it into an int would then throw.
        return fileSize;
    }

    /**
     * @param fileSize The file_size
     */
    public void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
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

}
