package com.zalrotia.sdk.enums;

/**
 * Enum class for handle ticket statuses.
 */
public enum TicketStatus {

    /**
     * Declaration order is OPEN, CLOSED, PENDING, so ordinal() and compareTo() do not follow the
     * status numbers 100, 200, 300.
     */
    OPEN(100), CLOSED(300), PENDING(200);

    public static final int OPEN_STATUS_NUMBER = 100;
    public static final int PENDING_STATUS_NUMBER = 200;
    public static final int CLOSED_STATUS_NUMBER = 300;
    public static final int INVALID_STATUS_NUMBER = -1;

    private int mTicketStatus;

    private TicketStatus(int ticketStatus) {
        mTicketStatus = ticketStatus;
    }

    /**
     * Get ticket status by it number.
     * @param statusNumber ticket status number
     * @return ticket status
     */
    public static TicketStatus getStatus(int statusNumber) {
        if (statusNumber == PENDING_STATUS_NUMBER) {
            return PENDING;
        } else if (statusNumber == CLOSED_STATUS_NUMBER) {
            return CLOSED;
        } else if (statusNumber == OPEN_STATUS_NUMBER) {
            return OPEN;
        } else {
            return null;
        }
    }

    /**
     * Get ticket status number by ticket status.
     * @param status ticket status
     * @return ticket status number
     */
    public static int getStatus(TicketStatus status) {
        int statusNumber = INVALID_STATUS_NUMBER;
        if (status != null) {
            if (status == TicketStatus.OPEN) {
                statusNumber = OPEN_STATUS_NUMBER;
            } else if (status == TicketStatus.PENDING) {
                statusNumber = PENDING_STATUS_NUMBER;
            } else if (status == TicketStatus.CLOSED) {
                statusNumber = CLOSED_STATUS_NUMBER;
            }
        }
        return statusNumber;
    }
}
