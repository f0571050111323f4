/*
 * Builds a key=value& string describing the device, its network and its display, and returns it
 * from a single eager instance. The device part and the display part are computed once and cached.
 * The network part is rebuilt on every call that does not return early. The constructor registers
 * for network changes, and each change rebuilds the string with getInfo(true).
 */
package ralraro.proto;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import ralraro.network.NetworkChangeListener;
import ralraro.network.NetworkType;
import ralraro.network.NetworkUtil;
import ralraro.network.ScreenUtil;
import ralraro.shell.ShellExecutor;

import com.tencent.base.Global;
import com.tencent.base.util.StrUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfoProvider implements NetworkChangeListener {

	private static DeviceInfoProvider instance = new DeviceInfoProvider();
	private String cachedInfo = null;
	private String deviceInfo = null;
	private String displayInfo = null;

	public synchronized static DeviceInfoProvider getInstance() {
		return instance;
	}

	private DeviceInfoProvider() {
		NetworkUtil.register(this);
	}

	/**
	 * When includeMobile is false and a non-empty cached string exists, that string is returned
	 * unchanged. True always rebuilds it. Without a Context the previous cache is returned, and
	 * that may be null.
	 */
	public synchronized String getInfo(boolean includeMobile) {
		if (null != cachedInfo && cachedInfo.length() > 0 && !includeMobile)
			return cachedInfo;
		Context cx = Global.getContext();
		if (null == cx)
			return cachedInfo;
		WindowManager wm = (WindowManager) cx.getSystemService(Context.WINDOW_SERVICE);
		TelephonyManager tm = (TelephonyManager) Global.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		if (wm != null && wm.getDefaultDisplay() != null) {
			wm.getDefaultDisplay().getMetrics(dm);
		}
		StringBuilder sb = new StringBuilder();
		if (TextUtils.isEmpty(deviceInfo)) {
			StringBuilder info = new StringBuilder();
			// Any exception from getDeviceId, including the NullPointerException thrown when tm is
			// null, is recorded as "N/A" rather than aborting the build.
			try {
				info.append("i=").append(tm.getDeviceId()).append('&');
			} catch (Exception e) {
				info.append("i=").append("N/A").append('&');
			}

			info.append("m=").append(android.os.Build.MODEL).append('&');
			info.append("o=").append(android.os.Build.VERSION.RELEASE)
					.append('&');
			info.append("a=").append(android.os.Build.VERSION.SDK_INT)
					.append('&');
			deviceInfo = info.toString();
		}
		// Any network type outside the listed cases, including an unrecognised one, is reported as
		// "wan".
		String type = "wan";
		NetworkType ct = NetworkUtil.getCurrentNetwork();
		switch (ct.getType()) {
		case WIFI:
			type = "wifi";
			break;
		case MOBILE_2G:
			type = "2g";
			break;
		case MOBILE_3G:
			type = "3g";
			break;
		case MOBILE_4G:
			type = "4g";
			break;
		case ETHERNET:
			type = "ethernet";
			break;
		default:
			type = "wan";
			break;
		}
		sb.append("n=").append(type).append('&');
		// The screen state and the display metrics are captured together with the rest of this
		// block on the first build only. Later calls reuse those values even if the screen turns
		// off.
		if (TextUtils.isEmpty(displayInfo)) {
			StringBuilder display = new StringBuilder();
			display.append("sc=").append(ScreenUtil.isScreenOn() ? 1 : 0).append('&');
			display.append("sd=").append("0").append('&');
			display.append("p=").append(dm.widthPixels).append('*').append(dm.heightPixels).append('&');
			display.append("f=").append(android.os.Build.MANUFACTURER).append("&");
			display.append("d=").append(dm.density).append("&");
			display.append("pid=").append(Global.getContext().getPackageName()).append("&");
			display.append("rom=").append(getRomInfo()).append("&");
			display.append("sig=").append(SignatureUtil.getSignature(Global.getApplicationContext(), Global.getPackageName())).append("&");

			displayInfo = display.toString();
		}
		cachedInfo = deviceInfo + sb.toString() + displayInfo;
		return cachedInfo;
	}

	@Override
	public void onNetworkChange(NetworkType oldNet, NetworkType newNet) {
		getInfo(true);
	}

	private String getRomInfo() {
		String str = "getprop";
		String res = ShellExecutor.exec(str, 1500L);
		return parseRomDescription(res);
	}

	/**
	 * Finds the "[ro.build.description]: [...]" entry in the getprop output, splits it on
	 * whitespace and joins tokens 2 and 3 with a comma. For example, "[ro.build.description]:
	 * [x-user 9 ABC keys]" gives "9,ABC". No match, or three tokens or fewer, gives "".
	 */
	private String parseRomDescription(String res) {
		if (StrUtils.isEmpty(res))
			return "";
		String pattern = "\\[ro.build.description\\]:\\s*\\[.+?\\]";
		String rdesc = null;
		Matcher matcher = Pattern.compile(pattern).matcher(res);
		if (matcher.find()) {
			rdesc = matcher.group(0);
			if (!StrUtils.isEmpty(rdesc)) {
				String[] tmpArr = rdesc.split("\\s+");
				if (tmpArr.length > 3) {
					rdesc = tmpArr[2] + "," + tmpArr[3];
					return rdesc;
				}
			}
		}
		return "";
	}
}
