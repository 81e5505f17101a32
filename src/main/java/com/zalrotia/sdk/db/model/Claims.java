/*
 * Persists claim tickets as ActiveAndroid rows in the "claims" table. Each row links to a Users
 * row through the "Users" column, and owns Demonstrations and UploadFiles rows that point back
 * through their own "Claims" column. Static helpers read the current user's claims, track the
 * selected ticket through CommonSingleton plus a process-wide change flag, and push a locally
 * created ticket to the REST ticket API. A ticket created on the device carries isLocal true, and
 * syncWithServerIfNeed is the path that sends such a ticket and hands the converted result to the
 * caller's callback.
 */
package com.zalrotia.sdk.db.model;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.R;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.LvgAppTypeSettings;

import java.util.Comparator;
import java.util.List;

import restmodule.models.Ticket;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Table(name = "claims", id = "_id")
public class Claims extends Model {

	@Column(name = "ticketId")
	private int ticketId = 0;

	@Column(name = "customerId")
	private int customerId = 0;

	@Column(name = "status")
	private int status = 0;

	@Column(name = "claimNumber")
	private String claimNumber = "";
	
	@Column(name = "privacyNumber")
	private String privacyNumber = "";

	@Column(name = "statusText")
	private String statusText = "";

	@Column(name = "lastName")
	private String lastName = "";

	@Column(name = "firstName")
	private String firstName = "";

	@Column(name = "address")
	private String address = "";

	@Column(name = "city")
	private String city = "";

	@Column(name = "state")
	private String state = "";

	@Column(name = "zip")
	private String zip = "";

	@Column(name = "phone")
	private String phone = "";

	@Column(name = "createdAt")
	private long createdAt = 0;

	@Column(name = "refreshedAt")
	private long refreshedAt = 0;

	@Column(name = "updatedAt")
	private long updatedAt = 0;

	@Column(name = "longitude")
	private double longitude = 0;

	@Column(name = "latitude")
	private double latitude = 0;

	@Column(name = "referenceUID")
	private String referenceUID = "";

	@Column(name = "ownerId")
	private int ownerId = 0;

	/**
	 * True for a ticket created on the device and not yet replaced by a server copy; getClaims
	 * sorts these rows first and syncWithServerIfNeed uploads only these.
	 */
	@Column(name = "is_local")
	private boolean isLocal;

	@Column(name = "is_assigned")
	private boolean isAssigned;

	@Column(name = "request_id")
	private String requestID;

    @Column(name = "assigned_to_me")
    private int assignedToMe = 0;

	public static boolean isChanged = false;

	@Column(name = "uploaded_files")
	private int uploadedFiles;

	@Column(name = "total_files")
	private int totalFiles;

    @Column(name = "thumbnail_path")
    private String thumbnailPath;

    @Column(name = "refreshed_at_sync")
    private long refreshedAtSync;

    @Column(name = "arrival_confirmed_at")
	private long arrivalConfirmedAt = 0;

	@Column(name = "inspection_completed_at")
	private long inspectionCompletedAt = 0;

	/**
	 * Stored as a reference to a Users row; the queries in getClaims and getClaimsLocal filter on
	 * this column with the current user's id.
	 */
	@Column(name = "Users")
	private Users user;


    public Users getUser() {
        return user;
    }

    public void setUser(Users user) {
        this.user = user;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

	public long getRefreshedAtSync() {
		return refreshedAtSync;
	}

	public void setRefreshedAtSync(long refreshedAtSync) {
		this.refreshedAtSync = refreshedAtSync;
	}

	/**
	 * Returns null until a ticket id has been stored in CommonSingleton, which
	 * getSelectedCurrentTicket relies on.
	 */
	public static Long getSelectCurrentTicketId(){
		return CommonSingleton.getInstance().getCurrentTicketId();
	}

	/**
	 * The flag is reset first and set to true only when a previous selection exists and differs:
	 * stored 5 then 7 gives true, stored 5 then 5 gives false, and nothing stored gives false. The
	 * new id is written to CommonSingleton only afterwards, so the comparison sees the old value.
	 */
	public static void setSelectCurrentTicketId(long selectCurrentTicketId) {
		Claims.setIsChange(false);
		Long selectedTicketId = getSelectCurrentTicketId();
		if(selectedTicketId != null){
			if(selectCurrentTicketId != selectedTicketId){
                Claims.setIsChange(true);
            }
		}
		
		CommonSingleton.getInstance().setCurrentTicketId(selectCurrentTicketId);
	}
	
	/**
	 * Loads the claim whose _id equals the stored ticket id, and returns null when no id is
	 * stored.
	 */
	public static Claims getSelectedCurrentTicket() {
		return getSelectCurrentTicketId() != null ? Model.load(Claims.class, getSelectCurrentTicketId()) : null;
	}


	public long getArrivalConfirmedAt() {
		return arrivalConfirmedAt;
	}

	public void setArrivalConfirmedAt(long arrivalConfirmedAt) {
		this.arrivalConfirmedAt = arrivalConfirmedAt;
	}

	/**
	 * Selects the Demonstrations rows whose "Claims" column references this claim, so the claim
	 * must already have an id from save().
	 */
	public List<Demonstrations> getDemonstrations() {
		return getMany(Demonstrations.class, "Claims");
	}

	/**
	 * Same lookup for UploadFiles rows through their "Claims" column.
	 */
	public List<UploadFiles> getUploadFiles() {
		return getMany(UploadFiles.class, "Claims");
	}

	/**
	 * Both orderings put local tickets first, since is_local desc sorts 1 before 0. The location
	 * branch then orders by raw longitude and latitude descending, not by distance from the
	 * device, and the other branch orders by newest updatedAt.
	 */
	public static List<Claims> getClaims(Context context, boolean isSortByLocation){
        Users user = Users.getCurrentUserLogin(context);
        List<Claims> claims;
        if(isSortByLocation){
            claims = new Select().from(Claims.class).where("Users=?", user.getId())
                    .orderBy("is_local desc, longitude desc, latitude desc").execute();
        } else {
            claims = new Select().from(Claims.class).where("Users=?", user.getId())
                    .orderBy("is_local desc, updatedAt desc").execute();
        }

		return claims;
	}

    /**
     * Returns only the current user's tickets with is_local = 1, newest row id first.
     */
    public static List<Claims> getClaimsLocal(Context context){
        Users user = Users.getCurrentUserLogin(context);
        return new Select().from(Claims.class).where("is_local = 1 and Users=?",
                user.getId()).orderBy("_id desc").execute();
    }

	/**
	 * When the variant is not PRO, the ticket is null or it is not local, the callback gets
	 * success with the ticket unchanged and a null Response. Otherwise it is called with success
	 * or failure from the network result.
	 */
	public static void syncWithServerIfNeed(final Context context, final Claims localTicket, final Callback<Claims> callback){
		// The upload below runs only in the PRO variant.
		boolean isProVersion = LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.PRO;

		if(isProVersion && localTicket!=null && localTicket.isLocal()){
			// Coordinates are sent as decimal strings from String.valueOf, for example 12.5
			// becomes "12.5", and the phone field is not part of the request.
			Rest.getTicketApi().postNew(
					localTicket.getClaimNumber(),
					String.valueOf(localTicket.getLongitude()),
					String.valueOf(localTicket.getLatitude()),
					localTicket.getFirstName(),
					localTicket.getLastName(),
					localTicket.getAddress(),
					localTicket.getCity(),
					localTicket.getState(),
					localTicket.getZip(),
					localTicket.getPrivacyNumber(),
					new Callback<Ticket>() {
						@Override
						public void success(Ticket ticketJson, Response response) {
							// The server response is converted with the local ticket id passed in,
							// and the callback gets this converted object rather than localTicket.
							Claims serverTicket = ticketJson.toLocalModel(context, localTicket.getTicketId());
							// localTicket is saved as it stands before the callback runs.
							localTicket.save();

							callback.success(serverTicket, response);
						}

						@Override
						public void failure(RetrofitError error) {
							callback.failure(error);
						}
					}
			);
		} else {
			// Response is null on this path, so callers must not read it here.
			callback.success(localTicket, null);
		}
	}

	public int getTicketId() {
		return ticketId;
	}

	public int getCustomerId() {
		return customerId;
	}

	public int getStatus() {
		return status;
	}

	public String getClaimNumber() {
		return claimNumber;
	}
	
	/**
	 * A server ticket with ticketId 42 shows "Claim #42"; any local ticket shows "unassigned"
	 * whatever its ticketId.
	 */
	public String getClaimNumberForAdapter(){
		return !isLocal ? "Claim #" + getTicketId() : "unassigned";
	}

	public String getPrivacyNumber() {
		return privacyNumber;
	}

	public String getStatusText() {
		return statusText;
	}

	/**
	 * Maps each of the four status codes to its color resource. Any other value, including the
	 * field's default 0, falls through to the open color, so open and unknown statuses look alike.
	 */
	public int getStatusColor(Context context){
		return getStatus() == Claims.TICKET_STATUS_PENDING
                ? context.getResources().getColor(R.color.ticket_color_pending)
                : getStatus() == Claims.TICKET_STATUS_CLOSED
                ? context.getResources().getColor(R.color.ticket_color_closed)
                : getStatus() == Claims.TICKET_STATUS_ASSIGNED
                ? context.getResources().getColor(R.color.ticket_color_assigned)
                : getStatus() == Claims.TICKET_STATUS_OPEN
                ? context.getResources().getColor(R.color.ticket_color_open)
                : context.getResources().getColor(R.color.ticket_color_open);
	}

	public int getTotalFiles(){
		return totalFiles;
	}

	public void setTotalFiles(int totalFiles){
		this.totalFiles = totalFiles;
	}

	public int getUploadedFiles(){
		return uploadedFiles;
	}

	public void setUploadedFiles(int uploadedFiles){
		this.uploadedFiles = uploadedFiles;
	}

	public String getLastName() {
		return lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	public String getPhone() {
		return phone;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getReferenceUID() {
		return referenceUID;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public boolean isLocal(){
		return isLocal;
	}

	public Claims() {
		super();
	}

	public void setTicketId(int ticketId) { this.ticketId = ticketId; }

	public void setCustomerId(int customerId){ this.customerId = customerId; }

	public void setStatus(int status) { this.status = status; }

	public void setClaimNumber(String claimNumber) { this.claimNumber = claimNumber; }

	public void setPrivacyNumber(String privacyNumber) { this.privacyNumber = privacyNumber; }

	public void setStatusText(String statusText) { this.statusText = statusText; }

	public void setLastName(String lastName){ this.lastName = lastName; }

	public void setFirstName(String firstName){ this.firstName = firstName; }

	public void setAddress(String address){ this.address = address; }

	public void setCity(String city){ this.city = city; }

	public void setState(String state){ this.state = state; }

	public void setZip(String zip){ this.zip = zip; }

	public void setPhone(String phone){ this.phone = phone; }

	public void setCreatedAt(long createdAt){ this.createdAt = createdAt; }

	public void setUpdatedAt(long updatedAt){ this.updatedAt = updatedAt; }

	public void setLongitude(double longitude){ this.longitude = longitude; }

	public void setLatitude(double latitude){ this.latitude = latitude; }

	public void setReferenceUID(String referenceUID){ this.referenceUID = referenceUID; }

	public void setOwnerId(int ownerId){ this.ownerId = ownerId; }

	public void setIsLocal(boolean isLocal){ this.isLocal = isLocal; }

	public static boolean isChange() {
		return isChanged;
	}

	public static void setIsChange(boolean isChange) {
		Claims.isChanged = isChange;
	}

	public String getRequestID(){
		return requestID;
	}

	public void setRequestID(String requestID){
		this.requestID = requestID;
	}

	public long getRefreshedAt(){
		return refreshedAt;
	}

	public void setRefreshedAt(long refreshedAt){
		this.refreshedAt = refreshedAt;
	}

    public int getAssignedToMe() {
        return assignedToMe;
    }

    public void setAssignedToMe(int assignedToMe) {
        this.assignedToMe = assignedToMe;
    }

	public long getInspectionCompletedAt() {
		return inspectionCompletedAt;
	}

	public void setInspectionCompletedAt(long inspectionCompletedAt) {
		this.inspectionCompletedAt = inspectionCompletedAt;
	}

	public boolean isAssigned() {
		return isAssigned;
	}

	public void setAssigned(boolean isAssigned) {
		this.isAssigned = isAssigned;
	}

	/**
	 * Orders claims by refreshedAt ascending, oldest first; comparing the two longs instead of
	 * subtracting them keeps a large gap from overflowing an int result.
	 */
	public static class ClaimsComparator implements Comparator<Claims> {

		@Override
		public int compare(Claims lhs, Claims rhs) {
			return lhs.getRefreshedAt() < rhs.getRefreshedAt() ? -1 : lhs.getRefreshedAt() > rhs.getRefreshedAt() ? 1 : 0;
		}
	}

	/**
	 * Status codes compared in getStatusColor; the status field starts at 0, which matches none of
	 * them.
	 */
	public static final int TICKET_STATUS_OPEN      = 100;
	public static final int TICKET_STATUS_PENDING   = 200;
	public static final int TICKET_STATUS_ASSIGNED  = 250;
	public static final int TICKET_STATUS_CLOSED  	= 300;

	/**
	 * Builds and saves a local, unassigned claim for the current user, placed at the last known
	 * location or at 0,0 when none is known.
	 */
	public static Claims createDebugClaim(Context context, String claimName, int numberOfVideos, int numberOfPhoto) {
		LatLng loc = CommonSingleton.getInstance().getCurrentLocation();
		Claims claim = new Claims();
		claim.setIsLocal(true);
		// The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative
		// and is not tied to any server ticket.
		claim.setTicketId((int) System.currentTimeMillis());
		claim.setLongitude(loc != null ? loc.longitude : 0);
		claim.setLatitude(loc != null ? loc.latitude : 0);
		claim.setFirstName(claimName);
		// Records the counts in the last name: 3 photos and 2 videos give "file count: 5,v:
		// 2,p:3".
		claim.setLastName("file count: " + (numberOfPhoto + numberOfVideos) + ",v: " + numberOfVideos + ",p" + ":" + numberOfPhoto);
		claim.setClaimNumber("");
		claim.setPrivacyNumber("");
		claim.setAddress("");
		claim.setCity("");
		claim.setState("");
		claim.setZip("");
		claim.setPhone("");
		claim.setCreatedAt(System.currentTimeMillis());
		claim.setUser(Users.getCurrentUserLogin(context));
		claim.setAssigned(false);

		// Saved before returning, so the claim already has an _id that Demonstrations and
		// UploadFiles rows can reference.
		claim.save();
		return claim;
	}
}
