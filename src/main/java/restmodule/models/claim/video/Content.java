package restmodule.models.claim.video;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one video content entry. It shares the id, content_type and view keys with the
 * photo model but uses this package's own View type.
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
     * "playback" is the only key that differs from the photo entry. Like the boxed id, it stays
     * null when absent.
     */
    @SerializedName("playback")
    @Expose
    private Playback playback;

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * 
     * @param contentType
     *     The content_type
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * 
     * @return
     *     The view
     */
    public View getView() {
        return view;
    }

    /**
     * 
     * @param view
     *     The view
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * 
     * @return
     *     The playback
     */
    public Playback getPlayback() {
        return playback;
    }

    /**
     * 
     * @param playback
     *     The playback
     */
    public void setPlayback(Playback playback) {
        this.playback = playback;
    }

}
