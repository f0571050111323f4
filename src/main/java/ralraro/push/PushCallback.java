/*
 * Consumes a push's new messages as one list rather than one at a time.
 */
package ralraro.push;

import PUSHAPI.STMsg;

import java.util.ArrayList;

/**
 * Receives the new messages of one push. Returning true lets BusinessPush acknowledge the push.
 */
public interface PushCallback {
	boolean onPush(Long targetId, ArrayList<STMsg> msgs);
}
