/*
 * Receives the target id and the decoded upload request whenever the server asks for logs.
 */
package ralraro.push;

import QMF_LOG.WnsCmdLogUploadReq;

/**
 * Takes the server's requests to upload logs ("wns.logupload"), as LogUploadHandler decodes them.
 */
public interface LogUploadListener {
	void onLogUploadRequest(long targetId, WnsCmdLogUploadReq req);
}
