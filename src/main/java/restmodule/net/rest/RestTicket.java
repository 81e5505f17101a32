/*
 * Wraps the ITicket endpoints: creating and updating tickets, listing them by date or distance,
 * searching, fetching details and managing notes. Most methods delegate to service on the normal
 * client and return Rx Observables or take callbacks. newTicketBackground is a blocking call on
 * the long-operation client that first checks the session and tenant. A location always travels as
 * two separate nullable coordinates.
 */
package restmodule.net.rest;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;

import java.util.List;
import java.util.concurrent.Executor;

import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Ticket;
import restmodule.models.claim.DetailedClaim;
import restmodule.models.claim.Note;
import restmodule.models.claim.notes.NotesResponse;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.RestAdapter;

import rx.Observable;

public class RestTicket extends Rest {

    /**
     * Selects which list endpoint is used. Any value other than SORT_BY_LOCATION, including null,
     * falls back to date order.
     */
    public enum Sort {
        SORT_BY_DATE,
        SORT_BY_LOCATION
    }

    IRestApi.ITicket service;
    IRestApi.ITicket serviceBackground;

    public RestTicket(Executor executor) {

        service = createPrivetThreadService(IRestApi.ITicket.class, executor, uiHTTPNormalClient, RestAdapter.LogLevel.BASIC);
        serviceBackground = createPrivetThreadService(IRestApi.ITicket.class, executor, srvHTTPLongOperationClient, RestAdapter.LogLevel.BASIC);
    }

    /**
     * Coordinates are passed longitude first, then latitude, and a null location sends both as
     * null. sourceTag is nullable here, unlike the int in updateTicket.
     */
    public Observable<Ticket> newTicket(String ticketExtId, LatLng location, Integer sourceTag, String firstName, String lastName, String address, String city, String state, String zip, String policy) {

        return service.rxPostNew(
                ticketExtId,
                location != null ? location.longitude : null, location != null ? location.latitude : null, sourceTag,
                firstName, lastName, address, city, state, zip, policy);
    }

    /**
     * claimId identifies the ticket to change. The rest of the fields follow newTicket, including
     * longitude before latitude.
     */
    public Observable<Ticket> updateTicket(int claimId, String ticketExtId, LatLng location, int sourceTag, String firstName, String lastName, String address, String city, String state, String zip, String policy) {

        return service.rxPutNew(claimId, ticketExtId, location != null ? location.longitude : null, location !=
                                               null ?
                                               location.latitude : null, sourceTag, firstName, lastName, address, city, state, zip,
                                     policy);
    }

    /**
     * within and location are used only in the location branch. There, latitude precedes
     * longitude, the reverse of newTicket: a location of (40.7, -74.0) sends 40.7 and then -74.0.
     */
    public Observable<List<Ticket>> getOrderByLocation(Sort selectedSort, int page, int claimsPerPage, Integer within, LatLng location) {

        if (selectedSort == Sort.SORT_BY_LOCATION) {
            return service.getTicketsOrderByLocation(page, claimsPerPage, within, location != null ? location.latitude : null, location !=
                                                                                                                              null ?
                                                                                                                              location.longitude :
                                                                                                                              null);
        } else {
            return service.getTicketsOrderByDate(page, claimsPerPage);
        }
    }

    /**
     * Callback twin of the Observable version, with the same branching and coordinate order but
     * different interface methods.
     */
    public void getOrderByLocation(Sort selectedSort, int page, int claimsPerPage, Integer within, LatLng location, Callback<List<Ticket>> callback) {

        if (selectedSort == Sort.SORT_BY_LOCATION) {
            service.getOrderByLocation(page, claimsPerPage, within, location != null ? location.latitude : null, location !=
                                                                                                                  null ?
                                                                                                                  location.longitude :
                                                                                                                  null, callback);
        } else {
            service.getOrderByDate(page, claimsPerPage, callback);
        }

    }

	/**
	 * The query text is forwarded unchanged, with no trimming or empty check.
	 */
	public Observable<List<Ticket>> getSearchTicket(String queryText) {

        return service.getTicketSearch(queryText);
    }

    public Observable<List<Ticket>> getTicketsAssignedToMe() {
        return service.getTicketsAssignedToMe();
    }

    public Observable<DetailedClaim> getTicketDetailed(int ticketId) {

        return service.getTicketDetailed(ticketId);
    }

    /**
     * Callback variant of getTicketDetailed, for callers that don't use Rx.
     */
    public void getTicketDetailed(int ticketId, Callback<DetailedClaim> detailedClaimCallback) {
        service.getTicketDetailed(ticketId, detailedClaimCallback);
    }

    public Observable<Note> postNote(int claimId, String noteContent) {

        return service.rxPostNote(claimId, noteContent);
    }

    /**
     * noteId is passed before noteText, which differs from this method's own parameter order.
     */
    public Observable<Note> putNote(int claimId, String noteText, int noteId) {
        return service.rxPutNote(claimId, noteId, noteText);
    }

    /**
     * The JsonObject is forwarded as the request body without inspection.
     */
    public Observable<NotesResponse> postNoteBulk(int claimId, JsonObject requestBody) {
        return service.rxPostNoteBulk(claimId, requestBody);
    }

    public Observable<Ticket> getTicketById(int claimId) {
        return service.getTicketById(claimId);
    }

    /**
     * Coordinates arrive as strings and are forwarded as given, longitude before latitude. A null
     * user skips the tenant check. The post blocks on the long-operation client and returns the
     * created Ticket.
     */
    public Ticket newTicketBackground(Users user, String ticketRequestID, String ticketExtId, String longitude, String latitude, String firstName, String lastName, String address, String city, String state, String zip, String policy) throws ENoAuthSession, EUserFromOtherTenant {
        if (!SessionPrefs.isSession(sContext)) {
            throw new ENoAuthSession();
        } else if (user != null && !Users.checkFileLogin(user, SessionPrefs.getSession(sContext))) {
            throw new EUserFromOtherTenant();
        }

        return serviceBackground.postNew(ticketRequestID, ticketExtId, longitude, latitude, firstName, lastName, address, city, state, zip, policy);
    }
}
