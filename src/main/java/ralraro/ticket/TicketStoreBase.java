/*
 * Contract of a persistent B2 ticket store. TicketManager passes the account as a string and
 * LOGIN_TYPE, 1, as the type; the boolean results report success.
 */
package ralraro.ticket;

import com.tencent.wns.data.B2Ticket;

/**
 * Persistent store of B2 tickets, keyed by account and login type.
 */
public abstract class TicketStoreBase {

    public abstract boolean saveTicket(String uin, B2Ticket b2Ticket, int loginType);

    public abstract B2Ticket getTicket(String uin, int loginType);

    public abstract boolean deleteTicket(String uin, int loginType);
}
