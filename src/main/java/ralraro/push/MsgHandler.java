/*
 * Gets single STMsg entries, one per call, together with the push's target id.
 */
package ralraro.push;

import PUSHAPI.STMsg;

/**
 * Takes one message of a push whose cmd it is registered under in BusinessPush.
 */
public interface MsgHandler {
	boolean handleMsg(STMsg msg, Long targetId);
}
