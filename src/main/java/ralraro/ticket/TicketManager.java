/*
 * Process-wide static cache of B2 tickets keyed by uin, with a lazily created AccountTicketStore
 * behind it. Reads check memory first and fill it from the store. setB2Ticket moves the current
 * ticket to the old map before replacing it and may persist the new one, and clearTicket empties
 * both maps and the store entry. The store receives the uin as its account string everywhere
 * except hasB2Ticket, which passes the accountKey it was given.
 */
package ralraro.ticket;

import com.tencent.base.Global;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.B2Ticket;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Tickets per account (uin): the current B2 ticket in memory, backed by the ticket store, and
 * the B2 ticket it replaced, so replies still sealed with the previous one can be opened.
 */
public class TicketManager {

    /** The login type every B2 ticket is stored under. */
    public static final int LOGIN_TYPE = 1;

    /**
     * Concurrent maps let lookups run without a lock; the methods that change both maps together
     * are synchronized.
     */
    private static final ConcurrentHashMap<Long, B2Ticket> b2Tickets = new ConcurrentHashMap<Long, B2Ticket>();
    private static final ConcurrentHashMap<Long, B2Ticket> oldB2Tickets = new ConcurrentHashMap<Long, B2Ticket>();

    private static TicketStoreBase store = null;

    private static synchronized TicketStoreBase getStore() {
        if (store == null) {
            store = new AccountTicketStore(Global.getContext());
        }
        return store;
    }

    private static boolean isUsable(B2Ticket ticket) {
        // A ticket missing either key counts as absent.
        return ticket != null && ticket.getSigKey() != null && ticket.getSessionKey() != null;
    }

    /**
     * True when a B2 ticket with both keys is held for uin, or can be loaded from the store under
     * accountKey.
     */
    public static boolean hasB2Ticket(String accountKey, long uin) {
        if (isUsable(b2Tickets.get(uin))) {
            return true;
        }
        // The loaded ticket is cached under uin, although it was looked up by accountKey.
        B2Ticket stored = getStore().getTicket(accountKey, LOGIN_TYPE);
        if (isUsable(stored)) {
            b2Tickets.put(uin, stored);
            return true;
        }
        return false;
    }

    /**
     * The current B2 ticket of uin, loaded from the store on first use; null if there is none.
     */
    public static B2Ticket getB2Ticket(long uin) {
        // A null from the store is not cached, so every call for an unknown uin asks the store
        // again.
        B2Ticket ticket = b2Tickets.get(uin);
        if (ticket == null) {
            ticket = getStore().getTicket(String.valueOf(uin), LOGIN_TYPE);
            if (ticket != null) {
                b2Tickets.put(uin, ticket);
            }
        }
        return ticket;
    }

    /**
     * The B2 ticket that the current one replaced, or null.
     */
    public static B2Ticket getOldB2Ticket(long uin) {
        return oldB2Tickets.get(uin);
    }

    /**
     * Makes ticket the current B2 ticket of uin; the one it replaces becomes the old one.
     */
    public static synchronized void setB2Ticket(long uin, B2Ticket ticket, boolean persist) {
        // Going through getB2Ticket means a ticket held only in the store also becomes the old
        // one. Example: the store holds T1 and memory is empty; setB2Ticket with T2 loads T1,
        // keeps it as old and makes T2 current.
        B2Ticket previous = getB2Ticket(uin);
        if (previous != null) {
            oldB2Tickets.put(uin, previous);
        }
        b2Tickets.put(uin, ticket);
        // With persist false the new ticket lives only in memory, and the store keeps whatever it
        // held before.
        if (persist) {
            getStore().saveTicket(String.valueOf(uin), ticket, LOGIN_TYPE);
        }
    }

    /**
     * Always null: nothing in the SDK obtains an A2 ticket.
     */
    public static A2Ticket getA2Ticket(long uin) {
        return null;
    }

    /**
     * Forgets the B2 tickets of uin, current and old, in memory and in the store.
     */
    public static synchronized void clearTicket(long uin) {
        b2Tickets.remove(uin);
        oldB2Tickets.remove(uin);
        getStore().deleteTicket(String.valueOf(uin), LOGIN_TYPE);
    }
}
