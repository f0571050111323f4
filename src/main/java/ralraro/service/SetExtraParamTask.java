/*
 * Runs on the host's invoker thread and passes one key/value pair to the service's setConfig,
 * binding first if needed; the pair is dropped if no service results.
 */
package ralraro.service;

import android.os.RemoteException;

import com.tencent.wns.ipc.WnsService2;

class SetExtraParamTask extends WnsServiceHost.RemoteCallTask {
    final String key;
    final String value;

    SetExtraParamTask(WnsServiceHost host, String key, String value) {
        // RemoteCallTask is an inner class, so host supplies its enclosing instance.
        host.super();
        this.host =  host;
        this.key = key;
        this.value = value;
    }

    @Override
    public void execute() throws RemoteException {
        WnsService2 svc = host.getServiceOrBind();
        if (svc != null) {

            svc.setConfig(key, value);
        }
    }

    final WnsServiceHost host;
}
