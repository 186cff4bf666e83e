/*
 * Builds, posts and handles the click report for one advertisement. The caller sets advertInfo and
 * invokeType; getRequestBody copies the ad fields, together with app, device and SDK info, into a
 * JSON body for the ad-host server's /v2/sdkClick path, and parseResponse decodes the reply.
 * onResponse may write a fingerprint from the reply to the system clipboard, then sends a
 * "c_re_re" stat with the invoke type, the error code and any reply fields.
 */
package com.uc.channelsdk.adhost.jump;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.uc.channelsdk.adhost.export.AdvertInfo;
import com.uc.channelsdk.base.business.BaseRequest;
import com.uc.channelsdk.base.business.ConfigHolder;
import com.uc.channelsdk.base.business.ProtocolField;
import com.uc.channelsdk.base.business.RequestQueue;
import com.uc.channelsdk.base.exception.ExceptionHandler;
import com.uc.channelsdk.base.util.Logger2;
import com.uc.channelsdk.base.util.StringUtil;
import com.uc.channelsdk.base.util.UrlBuilder;
import com.uc.channelsdk.base.util.json.JsonCodec;

import java.util.HashMap;

/**
 * 广告点击上报类
 */
public final class AdClickReporter extends BaseRequest {

	private RequestQueue requestSender = new RequestQueue();
	/**
	 * Must be set before the request is built, because getRequestBody reads its fields without a
	 * null check.
	 */
	public AdvertInfo advertInfo;
	public int invokeType;

	public AdClickReporter(Context context) {
		super(context);
	}

	@Override
	public final String getRequestUrl() {
		// The path is appended to whatever buildServerUrl returns for the current ad-host config.
		return UrlBuilder.buildServerUrl(AdHostState.AdHostConfigHolder.getInstance().config) + "/v2/sdkClick";
	}

	@Override
	public final String getRequestBody() {
		AdvertInfo adInfo = advertInfo;

		ProtocolField.AdInfo info = new ProtocolField.AdInfo();
		info.adBid = adInfo.adBid;
		info.adCh = adInfo.adCh;
		info.adPosId = adInfo.adPosId;
		info.ucLink = adInfo.ucLink;
		info.targetPkgName = adInfo.getTargetPkgName();
		info.targetAppId = adInfo.targetAppId;
		info.cid = adInfo.cid;

		return buildRequestJson(info, AdHostState.AdHostConfigHolder.getInstance().getExtraInfo());
	}

	private String buildRequestJson(ProtocolField.AdInfo adInfo, HashMap<String, String> extraInfo) {
		String postData = "";
		try {
			ProtocolField.ADClickRequest clickRequest = new ProtocolField.ADClickRequest();
			clickRequest.adInfo = adInfo;
			clickRequest.appInfo = buildAppInfo(extraInfo);
			clickRequest.deviceInfo = buildDeviceInfo(extraInfo);
			clickRequest.sdkInfo = buildSdkInfo();
			postData = JsonCodec.toJson(clickRequest);
		} catch (Exception e) {
			Logger2.error("TAG", "build click request json string error", e);
			ExceptionHandler.processFatalException(e);
		}
		return postData;

	}

	@Override
	public final Object parseResponse(String responseMessage) {
		return parseClickResponse(responseMessage);
	}

	@Override
	public final void onResponse(Object response, int errCode) {
		// Casting null succeeds, so a failed parse, which returns null, reaches the null checks
		// below instead of failing here.
		ProtocolField.ADClickResponse adClickResponse = (ProtocolField.ADClickResponse) response;

		// 本地信息存储
		if (response != null && adClickResponse.data != null && adClickResponse.data.localInfo != null) {
			Logger2.debug("ChannelSDK", "try to storeLocalInfo: writeLocal," + adClickResponse.data.writeLocal);
			// Only the exact string "true" stores the fingerprint; "TRUE", "false" or a missing
			// value skips the clipboard.
			if ("true".equals(adClickResponse.data.writeLocal)) {
				ProtocolField.LocalInfo localInfo = adClickResponse.data.localInfo;
				if (localInfo == null) {
					Logger2.debug("LocalInfoManager", "ship store, because of null localInfo");
				} else {
					String fingerprint = localInfo.fingerprint;
					// Example: fingerprint "abc" is written as "UCFP:abc"; a null or empty
					// fingerprint is written without the prefix.
					if (!StringUtil.isEmpty(fingerprint)) {
						fingerprint = "UCFP:" + fingerprint;
					}
					Logger2.debug("LocalInfoManager", "LocalInfoManager#store, try to set value in clipboard: " + fingerprint);
					Context appContext = ConfigHolder.ConfigInstance.getInstance().context;
					if (appContext != null) {
						// "clipboard" is the Context.CLIPBOARD_SERVICE name; a missing app context
						// or service silently skips the write.
						ClipboardManager clipboardManager = (ClipboardManager) appContext.getSystemService("clipboard");
						if (clipboardManager != null) {
							try {
								clipboardManager.setPrimaryClip(ClipData.newPlainText("ChannelSDK", fingerprint));
								Logger2.debug("ChannelSDK", "setClipboardTextToSystem, value: " + fingerprint);
							} catch (Throwable t) {
								// Any Throwable from setting the clip is only logged, so the stat
								// below is still sent.
								Logger2.warn("ChannelSDK", "Throwable" + t.getMessage());
							}
						}
					}
				}
			}
		}

		// 点击上报结果统计
		HashMap<String, String> extraInfo = AdStatHelper.buildStatParams(advertInfo);
		extraInfo.put("ivk_tp", String.valueOf(invokeType));
		extraInfo.put("err_cd", String.valueOf(errCode));
		// Reply fields are added only when data exists; String.valueOf writes "null" for a missing
		// writeLocal, adResult or fingerprint.
		if (response != null && adClickResponse.data != null) {
			extraInfo.put("wt_lc", String.valueOf(adClickResponse.data.writeLocal));
			extraInfo.put("ad_rt", String.valueOf(adClickResponse.data.adResult));
			if (adClickResponse.data.localInfo != null) {
				extraInfo.put("fr_pt", String.valueOf(adClickResponse.data.localInfo.fingerprint));
			}
		}

		AdHostState.AdHostConfigHolder.getInstance().statSender.send("c_re_re", extraInfo);

	}

	private static ProtocolField.ADClickResponse parseClickResponse(String response) {
		try {
			// A parse failure is logged and reported, and null is returned so that onResponse
			// still runs its null-guarded path.
			return JsonCodec.fromJson(response, ProtocolField.ADClickResponse.class);
		} catch (Exception e) {
			Logger2.error("TAG", "parse activate response error", e);
			ExceptionHandler.processFatalException(e);
		}

		return null;
	}
}
