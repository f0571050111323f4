/*
 * Delivers finished requests to their callbacks. onData passes received data to the request, and
 * requestComplete unpacks a parsed downstream reply, decompressing busiBuff when busiCompCtl asks
 * for it, and then calls the success or failure callback. Both methods are synchronized on the
 * instance, so their calls on one manager do not interleave.
 */
package ralraro.request;

import CYTARO.QmfBusiControl;
import CYTARO.QmfDownstream;

import com.qq.jce.wup.UniAttribute;

import ralraro.compress.Codec;
import ralraro.compress.CompressionFactory;
import ralraro.log.Log2;

/**
 * 响应处理类，将弹包结果回调给具体上层,处理数据包解压
 *
 */

public class ResponseManager {
    public synchronized void onData(Request request, boolean valid, byte[] decryptedBuf) {
        // For valid data, the stored response becomes the result before onDataReceived runs.
        if (true == valid && request != null) {
            request.setResult(request.getResponse());
        }

        if (request != null) {
            request.onDataReceived(valid, decryptedBuf);
        }
    }

    public synchronized void requestComplete(Request request) {
        if (null == request) {
            return;
        }

        QmfDownstream response = request.getResponse();

        // Without a stored response, no callback runs.
        if (null == response) {
            return;
        }

        // 解包并处理包, 通知上层.
        try {
            // An existing result is kept rather than overwritten.
            if (request.hasResult() == false) {
                request.setResult(response);
            }

            if (0 == response.wnsCode) {
                Codec compressor = null;

                UniAttribute att = new UniAttribute();
                att.decode(response.extra);
                QmfBusiControl busiCtrl = (QmfBusiControl) att.get("busiCompCtl");

                // 不需要解压的情况 1.busiCtrl为null; 2.busiCtrl.compFlag == 0
                if (null != busiCtrl && 0 != busiCtrl.compFlag) {
                    // compFlag = 1 :ZIP
                    if (1 == busiCtrl.compFlag) {
                        compressor =
                                CompressionFactory.getCodec(CompressionFactory.CompressionType.ZIP);
                        // compFlag = 2 :Gzip
                    } else if (2 == busiCtrl.compFlag) {
                        compressor =
                                CompressionFactory.getCodec(CompressionFactory.CompressionType.GZIP);
                    }

                    // Any other nonzero compFlag leaves the compressor null, so the method returns
                    // and neither callback runs.
                    if (null == compressor) {
                        Log2.error("ResponseManager",
                                "decompress fail , busiCtrl.compFlag = " + busiCtrl.compFlag);
                        return;
                    }
                    // busiBuff is replaced in place, so the success callback sees the decompressed
                    // bytes.
                    response.busiBuff = compressor.decompress(response.busiBuff);
                }
                request.onRequestSuccess(response);
            } else {
                request.onRequestFailed(response.wnsCode, response.errMsg);
            }
        } catch (Exception e) {
            Log2.warn(
                    "ResponseManager",
                    String.format("[S:%d] ", request.getRequestSeq())
                            + "requestComplete fail", e);
        }
    }
}
