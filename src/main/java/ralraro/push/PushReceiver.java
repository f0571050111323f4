/*
 * Receives whole downstream frames, whereas MsgHandler receives single messages.
 */
package ralraro.push;

import CYTARO.QmfDownstream;

/**
 * Takes a push frame (or a reply body carrying one) for the command it is registered under.
 */
public interface PushReceiver {
	boolean handlePush(QmfDownstream downStream);
}
