/*
 * Robolectric tests that drive RestTicket and the retrofit ticket interface against the ApiServer
 * fetched once per class, then check both the parsed responses and the server's own JSON records
 * under api.accounts. Each test signs in first through SessionTest.signIn and makes its tickets
 * with the create helper. The @After step clears the saved session and disposes LvgStream. Calls
 * either block on an Observable with toBlocking().first() or pass a retrofit Callback through
 * SessionTest.answer, whose returned object the tests cast to the callback's type.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalrotia.sdk.preferences.SessionPrefs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import restmodule.models.AssigmentResponse;
import restmodule.models.Session;
import restmodule.models.Ticket;
import restmodule.models.claim.DetailedClaim;
import restmodule.models.claim.shares.ShareResponse;
import restmodule.net.IRestApi;
import restmodule.net.Rest;
import restmodule.net.RestManager;
import restmodule.net.rest.RestTicket;
import retrofit.Callback;
import standin.ApiServer;

/**
 * RestTicket's calls against the stand-in, signed in: a ticket created and updated comes back in the lists (newest
 * first, by distance, search), by id and with its details; a ticket assigned to the user is accepted, arrived at and
 * inspected, with the server's dates read back; notes are added (one, in bulk) and updated, shares added, listed and
 * deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketTest
{
    private static ApiServer api;

    /**
     * Runs once before all tests, so every test talks to the same server, whose records may still
     * hold other tests' tickets, notes and shares; lookups below therefore filter by the ids each
     * test created.
     */
    @BeforeClass
    public static void startServers() throws Exception
    {
        api = StandIns.api();
    }

    @After
    public void tearDown()
    {
        // Drops the signed-in session kept in the app's preferences so the next test's signIn does
        // not inherit this one.
        SessionPrefs.clear(RuntimeEnvironment.getApplication());
        LvgStream.dispose();
    }

    /**
     * Every ticket shares the same customer details except reference, location and last name;
     * location may be null, as three of the tests pass.
     */
    private static Ticket create(String reference, LatLng location, String lastName)
    {
        return RestManager.getTicket().newTicket(reference, location, null, "Bob", lastName, "1 Main St", "Springfield",
                "IL", "62701", "ACC-1").toBlocking().first();
    }

    @Test
    public void createdTicketsAreListedFoundAndDetailed() throws Exception
    {
        SessionTest.signIn("tickets@example.com");
        RestTicket tickets = RestManager.getTicket();
        // far is created first and near last, which the newest-first check relies on; near's point
        // is the one close to the search point used below.
        Ticket far = create("REF-FAR", new LatLng(34.05, -118.24), "Far");
        Ticket near = create("REF-NEAR", new LatLng(40.70, -74.00), "Stone");

        assertEquals("Stone", near.customer.lastName);
        // createdAt is set by the server and must be within 60000 ms, one minute, of the test's
        // clock.
        assertTrue(Math.abs(System.currentTimeMillis() - near.createdAt.getTime()) < 60000);
        Ticket updated = tickets.updateTicket(near.id, "REF-NEAR-2", new LatLng(40.71, -74.01), 3, "Bob", "Stone",
                "2 Main St", "Springfield", "IL", "62701", "ACC-1").toBlocking().first();
        assertEquals("REF-NEAR-2", updated.referenceUid);
        // Checks the server's stored customer JSON, so the new address is proven to have reached
        // the server rather than only being echoed back.
        assertEquals("2 Main St", api.accounts.tickets.get(near.id).getAsJsonObject("customer").get("address").getAsString());

        // With the arguments 1, 1 exactly one ticket comes back, and under date sorting it must be
        // near, the ticket created last.
        List<Ticket> newest = tickets.getOrderByLocation(RestTicket.Sort.SORT_BY_DATE, 1, 1, null, null).toBlocking().first();
        assertEquals(1, newest.size());
        assertEquals(near.id, newest.get(0).id);
        // Location sort around a point beside near with 50 passed as the radius argument: far lies
        // across the continent, so the single result must be near.
        Object nearby = SessionTest.answer((Callback<List<Ticket>> callback) -> tickets.getOrderByLocation(
                RestTicket.Sort.SORT_BY_LOCATION, 1, 10, 50, new LatLng(40.73, -73.99), callback));
        assertEquals(1, ((List<?>) nearby).size());
        assertEquals(near.id, ((List<Ticket>) nearby).get(0).id);
        // The query "far" must find far, whose last name is "Far" and whose reference is REF-FAR.
        assertEquals(far.id, tickets.getSearchTicket("far").toBlocking().first().get(0).id);
        // Fetching by id returns the updated reference, not the one near was created with.
        assertEquals("REF-NEAR-2", tickets.getTicketById(near.id).toBlocking().first().referenceUid);
        assertTrue(SessionTest.answer((Callback<DetailedClaim> callback) -> tickets.getTicketDetailed(near.id, callback)) instanceof DetailedClaim);
    }

    @Test
    public void assignedTicketIsAcceptedArrivedAndInspected() throws Exception
    {
        // The ticket is made by one account and assigned to another, so the assigned list is
        // tested for a user who did not create the ticket.
        SessionTest.signIn("dispatcher@example.com");
        Ticket ticket = create("REF-JOB", null, "Job");
        // Signing in again makes the inspector the current user for every call that follows.
        Session inspector = SessionTest.signIn("inspector@example.com");
        // Assignment is written straight into the server's records, not requested through the
        // app's API.
        api.accounts.assign(ticket.id, inspector.getId());

        assertEquals(ticket.id, RestManager.getTicket().getTicketsAssignedToMe().toBlocking().first().get(0).id);
        assertTrue(SessionTest.answer((Callback<AssigmentResponse> callback) -> Rest.getTicketApi().acceptAssigment(ticket.id, callback)) instanceof AssigmentResponse);
        // Accepting must leave an accepted_at field in the server's ticket record, not just return
        // a response.
        assertTrue(api.accounts.tickets.get(ticket.id).has("accepted_at"));
        Ticket arrived = (Ticket) SessionTest.answer((Callback<Ticket> callback) -> Rest.getTicketApi().acceptArrival(ticket.id, callback));
        assertNotNull(arrived.arrivalConfirmedAt);
        Ticket inspected = (Ticket) SessionTest.answer((Callback<Ticket> callback) -> Rest.getTicketApi().putInspectionComplete(ticket.id, callback));
        assertTrue(inspected.isAssigned);
        // The inspection time may equal the arrival time but must not be earlier, since the check
        // is only !before.
        assertTrue(!inspected.inspectionCompletedAt.before(arrived.arrivalConfirmedAt));
    }

    @Test
    public void notesAreAddedInBulkAndUpdated() throws Exception
    {
        SessionTest.signIn("notes@example.com");
        Ticket ticket = create("REF-NOTES", null, "Notes");
        RestTicket tickets = RestManager.getTicket();

        // One note through the single-note call; two more follow in bulk, so the ticket ends with
        // 3.
        assertNotNull(tickets.postNote(ticket.id, "Roof checked").toBlocking().first());
        // Bulk body shape: {"notes":[{"content":"Gutter loose"},{"content":"Window cracked"}]}.
        JsonObject bulk = new JsonObject();
        JsonArray notes = new JsonArray();
        for (String content : new String[]{"Gutter loose", "Window cracked"})
        {
            JsonObject note = new JsonObject();
            note.addProperty("content", content);
            notes.add(note);
        }
        bulk.add("notes", notes);
        assertNotNull(tickets.postNoteBulk(ticket.id, bulk).toBlocking().first());
        // noteIds sorts ascending, so this is the smallest note id among the ticket's notes.
        int noteId = noteIds(ticket).get(0);
        assertNotNull(tickets.putNote(ticket.id, "Roof replaced", noteId).toBlocking().first());

        assertEquals(3, noteIds(ticket).size());
        // The edit is checked in the server's note record under the same id.
        assertEquals("Roof replaced", api.accounts.notes.get(noteId).get("content").getAsString());
    }

    /**
     * Scans every note the server holds, maps notes of other tickets to null and strips them, then
     * sorts; the result is this ticket's note ids in ascending order, empty if it has none.
     */
    private static List<Integer> noteIds(Ticket ticket)
    {
        List<Integer> ids = new ArrayList<>();
        api.accounts.notes.forEach((id, note) -> ids.add(note.get("ticket_id").getAsInt() == ticket.id ? id : null));
        ids.removeIf(Objects::isNull);
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void sharesAreAddedListedAndDeleted() throws Exception
    {
        SessionTest.signIn("shares@example.com");
        Ticket ticket = create("REF-SHARES", null, "Shares");
        // This local api shadows the static ApiServer field, which is therefore reached below as
        // TicketTest.api.
        IRestApi.ITicket api = Rest.getTicketApi();

        // Two addresses with one message: the response must list one share per address.
        List<?> added = (List<?>) SessionTest.answer((Callback<List<ShareResponse>> callback) -> api.createTicketShares(ticket.id,
                new ArrayList<>(Arrays.asList("a@example.com", "b@example.com")), "Have a look", callback));
        assertEquals(2, added.size());
        int shareId = TicketTest.api.accounts.shares.entrySet().stream()
                .filter(share -> share.getValue().get("email").getAsString().equals("a@example.com")).findFirst().get().getKey();
        assertTrue(SessionTest.answer((Callback<ShareResponse> callback) -> api.deleteShare(shareId, callback)) instanceof ShareResponse);

        List<?> left = (List<?>) SessionTest.answer((Callback<List<ShareResponse>> callback) -> api.getTicketShares(ticket.id, callback));
        assertEquals(1, left.size());
        assertEquals("Have a look", TicketTest.api.accounts.shares.values().stream()
                .filter(share -> share.get("ticket_id").getAsInt() == ticket.id).findFirst().get().get("message").getAsString());
    }
}
