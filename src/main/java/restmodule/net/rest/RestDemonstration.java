/*
 * Creates demonstration records on the server, sending device and app details plus optional
 * location and ticket id as map fields. Two services built from the same IDemonstration interface
 * differ only in HTTP client: uiHTTPCriticalClient for foreground calls and
 * srvHTTPLongOperationClient for background calls. Every request also carries
 * VoipController.getPrefs().getRefCode().
 */
package restmodule.net.rest;

import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.voip.VoipController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Demonstration;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.Callback;

import rx.Observable;

public class RestDemonstration extends Rest {
    IRestApi.IDemonstration serviceDemonstration;
    IRestApi.IDemonstration serviceBackground;
    RestVideo restVideo;

    public RestDemonstration(Executor executor) {

        serviceDemonstration = createPrivetThreadService(IRestApi.IDemonstration.class, uiHTTPCriticalClient, executor);
        serviceBackground = createPrivetThreadService(IRestApi.IDemonstration.class, srvHTTPLongOperationClient, executor);
        restVideo = new RestVideo(executor);

    }

    /**
     * Keys use the bracketed demonstration[...] form. The current location is read at call time;
     * when it is null, neither longitude nor latitude is sent. ticket_id is added only for a
     * non-null ticketId, so getMap(null) yields seven device and app entries.
     */
    private Map<String, Object> getMap(Integer ticketId) {
        Map<String, Object> map = new HashMap<>();
        LatLng currentLocation = CommonSingleton.getInstance().getCurrentLocation();
        if (currentLocation != null) {
            map.put("demonstration[longitude]", currentLocation.longitude);
            map.put("demonstration[latitude]", currentLocation.latitude);
        }

        map.put("demonstration[app_version]", getAppVersion());
        map.put("demonstration[app_name]", getAppName());
        map.put("demonstration[device_app_uuid]", getDeviceAppUUID());
        map.put("demonstration[device_uuid]", getDeviceUUID());
        map.put("demonstration[device_model]", getDeviceModel());
        map.put("demonstration[device_type]", getDeviceType());
        map.put("demonstration[device_os_version]", getOsVersion());

        if (ticketId != null) {
            map.put("demonstration[ticket_id]", ticketId);
        }

        return map;
    }

    /**
     * With a listener the post is asynchronous, this returns null, and requestID is not sent.
     * Without a listener the call blocks and returns the server's Demonstration.
     */
    public Demonstration getNew(String requestID, Integer ticketId, Callback<Demonstration> listener) {
        Demonstration demonstration = null;
        if (listener != null) {
            serviceDemonstration.post(getMap(ticketId), VoipController.getPrefs().getRefCode(), listener);
        } else {
            demonstration = serviceDemonstration.post(requestID, getMap(ticketId), VoipController.getPrefs().getRefCode());
        }

        return demonstration;
    }

    /**
     * The session check runs first. The tenant check then runs only for a non-null user, using
     * Users.checkFileLogin against the stored session. The post itself is blocking and uses the
     * long-operation client.
     */
    public Demonstration getNewBackground(Users user, String requestID, Integer ticketId) throws ENoAuthSession, EUserFromOtherTenant {
        if (!SessionPrefs.isSession(sContext)) {
            throw new ENoAuthSession();
        } else if (user != null && !Users.checkFileLogin(user, SessionPrefs.getSession(sContext))) {
            throw new EUserFromOtherTenant();
        }

        return serviceBackground.post(requestID, getMap(ticketId), VoipController.getPrefs().getRefCode());
    }

    /**
     * A null claims sends no ticket_id field. Otherwise the id comes from claims.getTicketId().
     */
    public Observable<Demonstration> rxGetNew(Claims claims){
        Integer ticketId = null;
        if(claims != null){
            ticketId = claims.getTicketId();
        }
        return serviceDemonstration.rxPost(getMap(ticketId), VoipController.getPrefs().getRefCode());
    }
}
