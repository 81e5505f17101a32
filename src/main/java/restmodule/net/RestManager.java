/*
 * Hands out one instance per REST area, each created on first request. Every instance built here
 * except the deep link one shares a single cached thread pool as its executor. setDebug(true)
 * drops the cached instances so the next getter call builds fresh ones, and it also clears Rest's
 * cached proxies.
 */
package restmodule.net;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import restmodule.net.rest.RestDeepLink;
import restmodule.net.rest.RestDemonstration;
import restmodule.net.rest.RestPhoto;
import restmodule.net.rest.RestPublic;
import restmodule.net.rest.RestSession;
import restmodule.net.rest.RestTicket;
import restmodule.net.rest.RestVideo;

public class RestManager {

    private static RestTicket restTicket;
    private static RestPhoto restPhoto;
    private static RestVideo restVideo;
    private static RestSession restSession;
    private static RestDemonstration restDemonstration;
    private static RestPublic restPublic;
    private static RestDeepLink restDeepLink;
    /**
     * A cached pool creates threads as needed and reuses idle ones.
     */
    private static Executor executor = Executors.newCachedThreadPool();

    public static RestDemonstration getDemonstration() {
        if (restDemonstration == null)
            restDemonstration = new RestDemonstration(executor);
        return restDemonstration;
    }

    public static RestVideo getVideo() {
        if (restVideo == null)
            restVideo = new RestVideo(executor);
        return restVideo;
    }

    public static RestPhoto getPhoto() {
        if (restPhoto == null)
            restPhoto = new RestPhoto(executor);
        return restPhoto;
    }

    public static RestPublic getPublic() {
        if (restPublic == null)
            restPublic = new RestPublic(executor);
        return restPublic;
    }

    public static RestTicket getTicket() {
        if (restTicket == null)
            restTicket = new RestTicket(executor);
        return restTicket;
    }

    public static RestSession getSession() {
        if (restSession == null)
            restSession = new RestSession(executor);
        return restSession;
    }

    /**
     * Built without the shared executor, unlike the other instances.
     */
    public static RestDeepLink getDeepLink() {
        if (restDeepLink == null)
            restDeepLink = new RestDeepLink();
        return restDeepLink;
    }

    /**
     * setDebug(false) does nothing. The deep link instance is never reset here, so it survives a
     * debug switch.
     */
    public static void setDebug(boolean isDebug) {
        if(isDebug) {
            RestManager.restDemonstration = null;
            RestManager.restVideo = null;
            RestManager.restPhoto = null;
            RestManager.restPublic = null;
            RestManager.restTicket = null;
            RestManager.restSession = null;

            //Clear rest apis
            Rest.clearRestApis();
        }
    }
}
