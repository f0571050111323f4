/*
 * Implements the WnsService client API on top of WnsServiceHost. Public calls check their
 * arguments, pack them into IpcArgs objects and pass them to the host's send methods, and the
 * host's callbacks are adapted back to the IWnsCallback interfaces. initAndStartWns is the entry
 * point: in the main process it registers activity lifecycle tracking, builds and installs a
 * Client, applies the debug server and connects, while other processes only build and publish the
 * Client. Operations that need a full session are refused while the Client's enabled (quick
 * verification) flag is set. Bind, unbind and push registration retry once on a retryable failure,
 * and setStatusCallback turns state changes into SDK statuses while keeping lastWnsStatus current.
 */
package ralraro.service;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import ralraro.http.WnsHttpFactory;
import ralraro.http.WnsStatsReporter;
import ralraro.proto.CrashProtector;
import ralraro.proto.WnsClientInit;
import ralraro.startup.Initializer;

import com.tencent.base.Global;
import com.tencent.base.util.ProcessUtils;
import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.inte.WnsAppInfo;
import com.tencent.wns.client.inte.WnsAsyncHttpRequest;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.log.WnsClientLog;
import com.tencent.wns.data.Client;
import com.tencent.wns.ipc.IpcArgs;
import com.tencent.wns.ipc.WnsCallbacks;
import com.tencent.wns.service.WnsGlobal;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.SocketFactory;

public class WnsServiceImpl
  extends WnsServiceHost
  implements WnsService
{
  /**
   * Last raw state code seen by onStateChanged. It starts at 0, which toSdkStatus maps to
   * Disconnected.
   */
  private int lastWnsStatus = 0;

  public void startWnsService()
  {
    // Starting is just a connect through the host; initAndStartWns calls this last in its
    // main-process branch, after the Client is installed.
    connect();
  }

  public void stopWnsService()
  {
    // Stopping is a logout through the host and leaves the installed Client and lifecycle tracking
    // in place.
    logout();
  }

  public int getWnsServicePid()
  {
    return getServicePid();
  }

  public void cancelRequest(int requestId)
  {
    cancelPendingRequest(requestId);
  }

  public void reset()
  {
    // setTellServer(true) asks for the logout to reach the server, and the null callback means the
    // outcome is not observed.
    IpcArgs.LoginArgs localLoginArgs = new IpcArgs.LoginArgs();
    localLoginArgs.setTellServer(true);
    sendLogoutRequest(localLoginArgs, null);
  }

  /**
   * Ignored once initAndStartWns has registered lifecycle callbacks (lifecycleTracked), so manual calls
   * cannot contradict the activity-driven state.
   */
  public void setBackgroundMode(boolean background)
  {
    if (this.lifecycleTracked)
      return;
    super.setBackgroundState(background);
  }

  public void setDebugIp(String host, int port)
  {
    // The host may be at most 256 characters and the port must be in 0–65535; a null host passes
    // this check.
    if (((host != null) && (host.length() > 256)) || (port < 0) || (port > 65535))
      throw new IllegalArgumentException("host  or port is illegal , host = " + host + ", port=" + port);
    // an empty host clears the debug server
    String str = TextUtils.isEmpty(host) ? null : host + ":" + port;
    WnsClientLog.i("WnsClient", "Set Debug Server => " + str);
    setDebugServer(str);
    // The value is also sent as the "wns.debug.ip" extra parameter only while connected, and it
    // may be null when clearing.
    if (isConnected())
      setExtraParam("wns.debug.ip", str);
  }

  public void reportDebugLog(String detail, long time, HashMap extra)
  {
    // A detail over 256 characters is rejected and a null detail passes; only time and extra go
    // into the request.
    if ((detail != null) && (detail.length() > 256))
      throw new IllegalArgumentException("arg detail is illegal, detail=" + detail);
    // The client log is written in this process; the service collects only what is on file.
    WnsClientLog.ensureLogsToFile();
    IpcArgs.ReportLogArgs localReportLogArgs = new IpcArgs.ReportLogArgs();
    localReportLogArgs.setStartTime(time);
    localReportLogArgs.setExternMap(extra);
    // The end time is 86,400,000 ms (one day) before the start time, e.g. time 1,000,000,000 gives
    // an end of 913,600,000.
    localReportLogArgs.setEndTime(time - 86400000L);
    sendReportLogRequest(localReportLogArgs, null);
  }

  public HttpClient getWnsHttpClient()
  {
    // These four HTTP accessors delegate directly to WnsHttpFactory and use no state of this
    // instance.
    return WnsHttpFactory.getHttpClient();
  }

  public URL getWnsHttpUrl(String url)
  {
    return WnsHttpFactory.getUrl(url);
  }

  public WnsAsyncHttpRequest createWnsAsyncHttpRequest(int method, String url)
  {
    return WnsHttpFactory.createAsyncRequest(method, url);
  }

  public SocketFactory getWnsSocketFactory()
  {
    return WnsHttpFactory.getSocketFactory();
  }

  public void initWnsWithAppInfo(int appId, String appVersion, String channelId, boolean quickVerification)
  {
    // whichDns defaults to 0.
    initWnsWithAppInfo(appId, appVersion, channelId, quickVerification, 0);
  }

  public void initWnsWithAppInfo(int appId, String appVersion, String channelId, boolean quickVerification, int whichDns)
  {
    WnsClientLog.d("WnsClient", "appid=" + appId + ",appVersion=" + appVersion + ",channelId=" + channelId + ",isQuickVerification=" + quickVerification + ",whichDns=" + whichDns);
    // The arguments go into differently named Client fields: appId to setUin, appVersion to
    // setDeviceId and channelId to setImei, which is why checkClient's messages speak of app
    // version and channelId.
    Client localClient = new Client();
    localClient.setUin(appId);
    localClient.setDeviceId(appVersion);
    localClient.setImei(channelId);
    localClient.setProtocolVersion(7);
    localClient.setEnabled(quickVerification);
    localClient.setWhichDns(whichDns);
    // Validation runs before anything is installed, so an overlong version or channel throws
    // before WnsClientInit, WnsGlobal or initialize sees the Client.
    checkClient(localClient);
    WnsClientInit.init(Global.getContext(), localClient);
    WnsGlobal.setClient(localClient);
    // The same Client instance is handed to WnsClientInit, WnsGlobal and the host's initialize, in
    // that order.
    initialize(localClient);
  }


  public void initAndStartWns(final android.app.Application application, WnsAppInfo info) {
    // Global.init and Initializer.run happen in every process, before the branch on the process
    // type.
    Global.init(application);
    Initializer.run();
    if (ProcessUtils.isMainProcess(application)) {
      WnsClientLog.d("WnsClient", "init in main process");
      // Activity lifecycle callbacks need API 14 or later; on older devices lifecycleTracked is
      // not set here, so setBackgroundMode still applies manual calls.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        lifecycleTracked = true;
        // track foreground/background transitions of the app's activities
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
          @Override
          public void onActivityCreated(Activity activity, Bundle arg1) {
          }

          @Override
          public void onActivityStarted(Activity activity) {
            // changingConfig carries the value saved at the last stop into this start and is then
            // cleared. For example, on a rotation the stop reports (false, true) and the recreated
            // activity's start reports (true, true), while a later ordinary start reports (true,
            // false).
            onForegroundChanged(true, changingConfig);
            changingConfig = false;
          }

          @Override
          public void onActivityResumed(Activity activity) {
          }

          @Override
          public void onActivityPaused(Activity activity) {
          }

          @Override
          public void onActivityStopped(Activity activity) {
            changingConfig = isActivityChangingConfig(activity);
            onForegroundChanged(false, changingConfig);
          }

          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
          }

          @Override
          public void onActivityDestroyed(Activity activity) {
          }
        });
      }
      // The debug host and port from info go through setDebugIp's checks, so an out-of-range port
      // throws before startWnsService runs.
      initWnsWithAppInfo(info.getAppId(), info.getAppVersion(), info.getChannelId(), info.isQuickVerification(), info.getWhichDns());
      setDebugIp(info.getDebugIp(), info.getPort());
      startWnsService();
    } else {
      WnsClientLog.d("WnsClient", "initAndStartWns appid=" + info.getAppId() + ",appVersion=" + info.getAppVersion()
          + ",channelId=" + info.getChannelId() + ",isQuickVerification=" + info.isQuickVerification() + ",whichDns="
          + info.getWhichDns());
      // Other processes build the same Client as initWnsWithAppInfo but only check and publish it
      // through WnsGlobal. WnsClientInit, initialize, lifecycle tracking, the debug server and
      // connect are all skipped.
      Client localClient = new Client();
      localClient.setUin(info.getAppId());
      localClient.setDeviceId(info.getAppVersion());
      localClient.setImei(info.getChannelId());
      localClient.setProtocolVersion(7);
      localClient.setEnabled(info.isQuickVerification());
      localClient.setWhichDns(info.getWhichDns());
      checkClient(localClient);
      WnsGlobal.setClient(localClient);
    }
  }

  @Override
  public long getWid() {
    return super.getWid();
  }

  private void checkClient(Client client)
  {
    // Null fields pass; only a non-null channel or version longer than 256 characters is rejected.
    if (client == null)
      throw new NullPointerException("Client is null");
    if ((client.getImei() != null) && (client.getImei().length() > 256))
      throw new IllegalArgumentException("app channelId len > 256 bytes");
    if ((client.getDeviceId() != null) && (client.getDeviceId().length() > 256))
      throw new IllegalArgumentException("app version len > 256 bytes");
  }

  public int sendRequest(String cmd, int timeout, byte[] buff, IWnsCallback.WnsTransferCallback callback)
  {
    // httpType defaults to 0.
    return sendRequest(cmd, timeout, buff, 0, callback);
  }

  public int sendRequest(String cmd, int timeout, byte[] buff, int httpType, final IWnsCallback.WnsTransferCallback callback)
  {
    // i stays -1 for every rejected call; otherwise it holds whatever sendTransferRequest returns.
    int i = -1;
    // In quick-verification mode transfers are refused. With a callback, the refusal is delivered
    // synchronously as a result with sub code 901 and -1 is returned; without one, an
    // IllegalArgumentException is thrown.
    if (getClientInfo().isEnabled())
    {
      if (callback != null)
      {
        IpcArgs.TransferResult localTransferResult = new IpcArgs.TransferResult();
        localTransferResult.setWnsSubCode(901);
        localTransferResult.setErrMsg(WnsError.getErrorMessage(localTransferResult.getWnsSubCode()));
        callback.onTransferFinished(localTransferResult);
        return i;
      }
      throw new IllegalArgumentException("quick verification mode does not support the operation, cmd=" + cmd + ",timeout=" + timeout + ",buff.len=" + (buff == null ? null : Integer.valueOf(buff.length)));
    }
    else if ((TextUtils.isEmpty(cmd)) || (cmd.trim().startsWith("wnscloud")) || (cmd.trim().startsWith("wnstest")) || (cmd.length() > 256) || (timeout < 0) || ((buff != null) && (buff.length > 524288)))
    {
      if (callback != null)
      {
        IpcArgs.TransferResult localTransferResult = new IpcArgs.TransferResult();
        localTransferResult.setWnsSubCode(536);
        localTransferResult.setErrMsg(WnsError.getErrorMessage(localTransferResult.getWnsSubCode()));
        callback.onTransferFinished(localTransferResult);
        return i;
      }
      throw new IllegalArgumentException("args illegal, cmd=" + cmd + ",timeout=" + timeout + ",buff.len=" + (buff == null ? null : Integer.valueOf(buff.length)));
    }

    {
      IpcArgs.TransferArgs localTransferArgs = new IpcArgs.TransferArgs();
      localTransferArgs.setCommand(cmd);
      localTransferArgs.setTimeout(timeout);
      localTransferArgs.setBusiData(buff);
      localTransferArgs.setHttpType(httpType);
      if (callback != null) {
        i = sendTransferRequest(localTransferArgs, new WnsCallbacks.ResultCallback() {
          @Override
          public void onResponse(IpcArgs.TransferArgs request, IpcArgs.TransferResult result) {
            // The crash protector is updated only when a context exists and inBackground is
            // non-null and false; the caller's callback is invoked in every case afterwards.
            if (Global.getContext() != null && inBackground != null && !inBackground.booleanValue()) {
              if (result.getWnsCode() == 5 || result.getWnsCode() == 5)
                CrashProtector.recordCrash();
              else
                CrashProtector.recordSuccess();
            }
            callback.onTransferFinished(result);
          }
        });
      } else {
        // Without a callback the request is sent with no result handler, and its id is still
        // returned.
        i = sendTransferRequest(localTransferArgs, null);
      }
    }
    return i;
  }

  public void bind(final String uid, final IWnsCallback.WnsBindCallback callback)
  {
    // The guard order matches sendRequest: the quick-verification refusal (901) comes before the
    // argument check (536).
    if (getClientInfo().isEnabled())
    {
      if (callback != null)
      {
        IpcArgs.BindResult localBindResult = new IpcArgs.BindResult();
        localBindResult.setWnsSubCode(901);
        localBindResult.setErrMsg(WnsError.getErrorMessage(localBindResult.getWnsSubCode()));
        callback.onBindFinished(localBindResult);
        return;
      }
      throw new IllegalArgumentException("quick verification mode does not support the operation[bind]");
    }
    // uid must be non-empty and at most 256 characters, whereas unbind accepts an empty or null
    // uid.
    if ((TextUtils.isEmpty(uid)) || (uid.length() > 256))
    {
      if (callback != null)
      {
        IpcArgs.BindResult localBindResult = new IpcArgs.BindResult();
        localBindResult.setWnsSubCode(536);
        localBindResult.setErrMsg(WnsError.getErrorMessage(localBindResult.getWnsSubCode()));
        callback.onBindFinished(localBindResult);
        return;
      }
      throw new IllegalArgumentException("args illegal, uid=" + uid);
    }

    // localBindArgs is final so that the retry resends the very same request object.
    final IpcArgs.BindArgs localBindArgs = new IpcArgs.BindArgs();
    localBindArgs.setBind(true);
    localBindArgs.setUid(uid);
    WnsCallbacks.SimpleCallback bindCallback;
    if (callback != null)
    {
      // retries once when the first failure is retryable
      bindCallback = new WnsCallbacks.SimpleCallback(new IpcArgs.BindResult()) {
          public void onResponse(final IpcArgs.BindResult bindResult) {
            // A non-zero sub code that WnsError.canRetry accepts triggers exactly one resend.
            // Whatever the retry returns goes to the caller, so a second retry never happens.
            if ((bindResult.getWnsSubCode() != 0) && (WnsError.canRetry(bindResult.getWnsSubCode())))
              sendBindRequest(localBindArgs, new WnsCallbacks.SimpleCallback(new IpcArgs.BindResult()) {
                public void onResponse(IpcArgs.BindResult retryResult) {
                  callback.onBindFinished(retryResult);
                }

                @Override
                public void onResponse(IpcArgs.WnsErrorResult result) {
                  onResponse((IpcArgs.BindResult) result);
                }
              });
            else {
                callback.onBindFinished(bindResult);
            }
          }

          @Override
          public void onResponse(IpcArgs.WnsErrorResult result) {
            // Error-shaped responses are cast and handled by the same method, so they follow the
            // same retry rule.
            onResponse((IpcArgs.BindResult) result);
          }
      };
    }else
      bindCallback = null;
    sendBindRequest(localBindArgs, bindCallback);
  }

  public void unbind(final String uid, final IWnsCallback.WnsUnbindCallback callback)
  {
    if (getClientInfo().isEnabled())
    {
      if (callback != null)
      {
        IpcArgs.BindResult localBindResult = new IpcArgs.BindResult();
        localBindResult.setWnsSubCode(901);
        localBindResult.setErrMsg(WnsError.getErrorMessage(localBindResult.getWnsSubCode()));
        callback.onUnbindFinished(localBindResult);
        return;
      }
      throw new IllegalArgumentException("quick verification mode does not support the operation[unbind]");
    }
    // An empty or null uid passes here; only a non-empty uid longer than 256 characters is
    // rejected.
    if ((!TextUtils.isEmpty(uid)) && (uid.length() > 256))
    {
      if (callback != null)
      {
        IpcArgs.BindResult localBindResult = new IpcArgs.BindResult();
        localBindResult.setWnsSubCode(536);
        localBindResult.setErrMsg(WnsError.getErrorMessage(localBindResult.getWnsSubCode()));
        callback.onUnbindFinished(localBindResult);
        return;
      }
      throw new IllegalArgumentException("args illegal, uid=" + uid);
    }

    final IpcArgs.BindArgs localBindArgs = new IpcArgs.BindArgs();
    // setBind(false) is the only difference from the request that bind builds.
    localBindArgs.setBind(false);
    localBindArgs.setUid(uid);
    WnsCallbacks.SimpleCallback bindCallback;
    if (callback != null)
    {
      // retries once when the first failure is retryable
      bindCallback = new WnsCallbacks.SimpleCallback(new IpcArgs.BindResult())
      {
        public void onResponse(final IpcArgs.BindResult bindResult)
        {
          if ((bindResult.getWnsSubCode() != 0) && (WnsError.canRetry(bindResult.getWnsSubCode())))
            sendBindRequest(localBindArgs, new WnsCallbacks.SimpleCallback(new IpcArgs.BindResult()) {
              public void onResponse(IpcArgs.BindResult retryResult) {
                callback.onUnbindFinished(retryResult);
              }

              @Override
              public void onResponse(IpcArgs.WnsErrorResult result) {
                onResponse((IpcArgs.BindResult) result);
              }
            });
          else {
              callback.onUnbindFinished(bindResult);
          }
        }

        @Override
        public void onResponse(IpcArgs.WnsErrorResult result)
        {
          onResponse((IpcArgs.BindResult) result);
        }
      };
    }else
      bindCallback = null;
    sendBindRequest(localBindArgs, bindCallback);
  }

  public int getWnsLastStatus()
  {
    // Returns the stored raw state plus one, e.g. raw 2 gives 3; before any state change it
    // returns 1.
    return this.lastWnsStatus + 1;
  }

  public void enableDebugMode(boolean enable)
  {
  }

  public String getStatus()
  {
    return super.getStatus();
  }

  public void setThirdPartyPush(WnsService.PushTokenType type, String token, final IWnsCallback.WnsRegPushCallback callback)
  {
    // Only the Xiaomi token type with a non-empty token is accepted. Any other type, or an empty
    // token, gets a 536 result through the callback or an exception when there is none.
    if ((type != WnsService.PushTokenType.Xiaomi) || (TextUtils.isEmpty(token)))
    {
      if (callback != null)
      {
        IpcArgs.RegPushResult localRegPushResult = new IpcArgs.RegPushResult();
        localRegPushResult.setWnsSubCode(536);
        localRegPushResult.setErrMsg(WnsError.getErrorMessage(localRegPushResult.getWnsSubCode()));
        callback.onRegPushFinished(localRegPushResult);
        return;
      }
      throw new IllegalArgumentException("args illegal, token=" + token + ", " + type);
    }

    final IpcArgs.PushArgs localPushArgs = new IpcArgs.PushArgs();
    localPushArgs.setPushEnable(true);
    if (type == WnsService.PushTokenType.Xiaomi)
      localPushArgs.setXiaomiId(token);
    WnsClientLog.w("WnsClient", "SetThirdPartyPush " + type + ", token = " + token);
    WnsCallbacks.SimpleCallback pushCallback;
    if (callback != null)
    {
      pushCallback = new WnsCallbacks.SimpleCallback(new IpcArgs.RegPushResult())
      {
        public void onResponse(final IpcArgs.RegPushResult registerResult)
        {
          // Unlike bind and unbind, the retry test here reads getWnsCode rather than
          // getWnsSubCode.
          if ((registerResult.getWnsCode() != 0) && (WnsError.canRetry(registerResult.getWnsCode())))
          {
            WnsClientLog.w("WnsClient", "retry once -> SetThirdPartyPush");
            sendPushRequest(localPushArgs, new WnsCallbacks.SimpleCallback(new IpcArgs.RegPushResult()) {
              public void onResponse(IpcArgs.RegPushResult retryResult) {
                callback.onRegPushFinished(retryResult);
              }

              @Override
              public void onResponse(IpcArgs.WnsErrorResult result) {
                onResponse((IpcArgs.RegPushResult) result);
              }
            });
          }
          else {
              callback.onRegPushFinished(registerResult);
          }
        }

        @Override
        public void onResponse(IpcArgs.WnsErrorResult result)
        {
          onResponse((IpcArgs.RegPushResult) result);
        }
      };
    }else
      pushCallback = null;
    sendPushRequest(localPushArgs, pushCallback);
  }

  public void setStatusCallback(final WnsService.WnsSDKStatusListener listener)
  {
    if (listener == null) {
      return;
    }

    // Each call adds a new observer, so several listeners can be registered side by side; a null
    // listener returns without registering anything.
    addObserver(new WnsEventObserver() {
      public void onErrorCode(int code, String message) {
        // Only error code 580 is reported, as a move from the last known state to NeedAuthWifi;
        // all other codes are ignored.
        if (code == 580)
          listener.onWnsStateUpdate(toSdkStatus(lastWnsStatus), WnsService.WnsSDKStatus.NeedAuthWifi);
      }

      public void onEventWithTime(long time, int code, String message) {
      }

      public void onIntEvent(int value) {
      }

      public void onLongEvent(long value, int code) {
      }

      public void onMapEvent(Map map) {
        // Map events are forwarded to WnsStatsReporter and do not reach the listener.
        WnsStatsReporter.getInstance().report(map);
      }

      public void onRawMessage(Message message) {
      }

      public void onStateChanged(int oldState, int newState) {
        // Both raw states are converted before notifying. lastWnsStatus then keeps the raw new
        // state, which onErrorCode and getWnsLastStatus read.
        listener.onWnsStateUpdate(toSdkStatus(oldState), toSdkStatus(newState));
        lastWnsStatus = newState;
      }

      public void onStringEvent(String value, int code) {
      }

      public void onStringPairEvent(int code, String first, String second) {
      }

      public void onSync() {
      }

      public void onTimestamp(long timestamp) {
      }

      public void onValueEvent(int code, long value) {
      }
    });
  }

  private WnsService.WnsSDKStatus toSdkStatus(int code)
  {
    WnsService.WnsSDKStatus localWnsSDKStatus;
    // Raw codes 0 to 3 map in order to Disconnected, Connecting, Connected and NeedAuthWifi; any
    // other value, such as -1 or 4, falls back to Disconnected.
    switch (code) {
      case 0:
        localWnsSDKStatus = WnsService.WnsSDKStatus.Disconnected;
        break;
      case 1:
        localWnsSDKStatus = WnsService.WnsSDKStatus.Connecting;
        break;
      case 2:
        localWnsSDKStatus = WnsService.WnsSDKStatus.Connected;
        break;
      case 3:
        localWnsSDKStatus = WnsService.WnsSDKStatus.NeedAuthWifi;
        break;
      default:
        localWnsSDKStatus = WnsService.WnsSDKStatus.Disconnected;
    }
    return localWnsSDKStatus;
  }
}
