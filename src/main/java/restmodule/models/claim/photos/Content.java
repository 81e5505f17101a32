package restmodule.models.claim.photos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one photo content entry. Keys missing from the JSON stay null, including the boxed
 * id, so check it before unboxing.
 */
public class Content {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("content_type")
    @Expose
    private String contentType;
    @SerializedName("view")
    @Expose
    private View view;
    /**
     * Photo entries carry "download", while the video entry with the same id, content_type and
     * view keys has "playback" instead.
     */
    @SerializedName("download")
    @Expose
    private Download download;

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
     * @return The contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @param contentType The content_type
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return The view
     */
    public View getView() {
        return view;
    }

    /**
     * @param view The view
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * @return The download
     */
    public Download getDownload() {
        return download;
    }

    /**
     * @param download The download
     */
    public void setDownload(Download download) {
        this.download = download;
    }

}
