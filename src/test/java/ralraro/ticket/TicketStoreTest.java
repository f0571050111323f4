/*
 * Exercises the database-backed B2 ticket store. TicketManager writes the tickets, and a new
 * AccountTicketStore is created for every read, so each value must come from the database rather
 * than from an object that stored it. The second test inserts a LoginInfo row directly, with keys
 * encrypted by ZeroKeyCipher and VERSION 5, and checks that the store reads it both before and
 * after it has handled the row once. Global.init runs before each test because the stores take
 * Global.getContext().
 */
package ralraro.ticket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import com.tencent.base.Global;
import com.tencent.wns.data.B2Ticket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralraro.crypto.ZeroKeyCipher;

/** B2 tickets kept in the database outlive the objects that stored them. */
@RunWith(RobolectricTestRunner.class)
public class TicketStoreTest {

    @Before
    public void init() {
        Global.init(RuntimeEnvironment.getApplication());
    }

    /**
     * The two keys differ in their first byte, so an assertion can tell which stored ticket came
     * back. Their second bytes, 1 and 2, tell the sig key from the session key.
     */
    private static B2Ticket ticket(byte sig, byte session) {
        B2Ticket t = new B2Ticket();
        t.setSigKey(new byte[] {sig, 1});
        t.setSessionKey(new byte[] {session, 2});
        return t;
    }

    @Test
    public void storedTicketIsReadByANewStoreAndReplacedOneIsKeptAsOld() {
        TicketManager.setB2Ticket(3001L, ticket((byte) 1, (byte) 2), true);
        TicketManager.setB2Ticket(3001L, ticket((byte) 5, (byte) 6), true);
        // The second set for uin 3001 moved the first ticket, sig key {1, 1}, to the old slot,
        // while the new ticket {5, 1} becomes the stored one.
        assertArrayEquals(new byte[] {1, 1}, TicketManager.getOldB2Ticket(3001L).getSigKey());

        B2Ticket read = new AccountTicketStore(Global.getContext()).getTicket("3001", TicketManager.LOGIN_TYPE);
        assertArrayEquals(new byte[] {5, 1}, read.getSigKey());
        assertArrayEquals(new byte[] {6, 2}, read.getSessionKey());

        TicketManager.clearTicket(3001L);
        // After clearTicket, a fresh store finds no ticket for the account and returns null.
        assertNull(new AccountTicketStore(Global.getContext()).getTicket("3001", TicketManager.LOGIN_TYPE));
    }

    @Test
    public void rowOfAnOlderVersionIsStillRead() {
        ZeroKeyCipher old = new ZeroKeyCipher();
        ContentValues row = new ContentValues();
        row.put("account", "3002");
        row.put("B2_KEY", old.encrypt(new byte[] {7, 7}));
        row.put("GTKEY_B2", old.encrypt(new byte[] {8, 8}));
        row.put("VERSION", 5);
        row.put("A2Hash", 0);
        row.put("LOGIN_TYPE", TicketManager.LOGIN_TYPE);
        // The row goes in through TicketDbHelper, bypassing the store, so the store meets it
        // exactly as written here.
        new TicketDbHelper(Global.getContext()).getDatabase().insert("LoginInfo", null, row);

        B2Ticket read = new AccountTicketStore(Global.getContext()).getTicket("3002", TicketManager.LOGIN_TYPE);
        assertArrayEquals(new byte[] {7, 7}, read.getSigKey());
        assertArrayEquals(new byte[] {8, 8}, read.getSessionKey());
        // read again after the store rewrote the row with the current cipher
        read = new AccountTicketStore(Global.getContext()).getTicket("3002", TicketManager.LOGIN_TYPE);
        assertArrayEquals(new byte[] {8, 8}, read.getSessionKey());
    }
}
