/*
 * Adapts raw result Bundles to typed results: TransferCallback wraps each Bundle in a new
 * TransferResult and may stay open for several, while SimpleCallback folds one Bundle into a
 * result object supplied up front. Both route errors through the same onResponse as successes,
 * with the sub code and its WnsError message filled in.
 */
package com.tencent.wns.ipc;

import android.os.Bundle;

import com.tencent.wns.client.data.WnsError;

/**
 * Client-side callbacks of the requests sent to the service. Each one turns the result Bundle
 * that came back through RemoteCallback into a typed result.
 */
public final class WnsCallbacks {

    private WnsCallbacks() {
    }

    public interface Callback {
        /**
         * Returns true when the request is finished; false keeps it waiting for more results.
         */
        boolean onResult(IpcArgs request, Bundle result);

        /**
         * Called at most once, for a timeout (528), a logout (583) or a failed bind.
         */
        void onError(IpcArgs request, int code);
    }

    /**
     * ErrorCallback and ProgressCallback add no methods to Callback.
     */
    public interface ErrorCallback extends Callback {
    }

    public interface ProgressCallback extends Callback {
    }

    /**
     * Transfer results: every Bundle becomes an IpcArgs.TransferResult. A result with hasNext set
     * keeps the request open for the ones that follow.
     */
    public static abstract class TransferCallback implements Callback {

        public abstract void onResponse(IpcArgs.TransferArgs request, IpcArgs.TransferResult result);

        @Override
        public boolean onResult(IpcArgs request, Bundle result) {
            IpcArgs.TransferResult transferResult = new IpcArgs.TransferResult(result);
            // The request must be a TransferArgs; any other IpcArgs makes this cast throw
            // ClassCastException.
            onResponse((IpcArgs.TransferArgs) request, transferResult);
            return !transferResult.isHasNext();
        }

        @Override
        public void onError(IpcArgs request, int code) {
            // No Bundle comes with a failure, so a fresh result is built holding only the code and
            // its message.
            IpcArgs.TransferResult transferResult = new IpcArgs.TransferResult();
            transferResult.setWnsSubCode(code);
            transferResult.setErrMsg(WnsError.getErrorMessage(code));
            onResponse((IpcArgs.TransferArgs) request, transferResult);
        }
    }

    public static abstract class ResultCallback extends TransferCallback {
    }

    /**
     * One result per request: the Bundle is merged into the given result object, which is then
     * handed on.
     */
    public static abstract class SimpleCallback implements Callback {

        /**
         * One object per callback, so every onResult and onError writes into and hands on the same
         * instance.
         */
        private final IpcArgs.WnsErrorResult result;

        public SimpleCallback(IpcArgs.WnsErrorResult result) {
            this.result = result;
        }

        public abstract void onResponse(IpcArgs.WnsErrorResult result);

        @Override
        public boolean onResult(IpcArgs request, Bundle bundle) {
            result.mergeExtras(bundle);
            onResponse(result);
            // Always finishes the request after the first Bundle.
            return true;
        }

        @Override
        public void onError(IpcArgs request, int code) {
            result.setWnsSubCode(code);
            result.setErrMsg(WnsError.getErrorMessage(code));
            onResponse(result);
        }
    }
}
