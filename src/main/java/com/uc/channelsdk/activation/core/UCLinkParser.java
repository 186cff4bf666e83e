/*
 * Turns an incoming Uri into a UCLink. An ucweb-scheme Uri with a non-empty __uclink__ parameter
 * is first replaced by that inner link, and a stat event records the conversion. Only a
 * uclink-scheme Uri yields a result: its path, without a leading "/" plus the configured appKey,
 * becomes biz. Recognized query names fill UCLink fields, and every other parameter goes onto the
 * attached Action.
 */
package com.uc.channelsdk.activation.core;

import android.net.Uri;

import com.uc.channelsdk.activation.export.UCLink;
import com.uc.channelsdk.activation.parse.ActivationState;
import com.uc.channelsdk.base.business.ConfigHolder;
import com.uc.channelsdk.base.business.stat.StatSender;
import com.uc.channelsdk.base.util.StringUtil;

import java.util.HashMap;
import java.util.Set;

public final class UCLinkParser {

	/**
	 * 将链接解析为 UCLink
	 * <p>
	 * 如果传入的不是uclink，返回为null
	 * </p>
	 * 
	 * @param inputUri 传入的Uri
	 * @return UCLink 对象
	 */
	public static UCLink parse(Uri inputUri) {
		if (inputUri == null) {
			return null;
		}

		UCLink ucLink = null;
		Uri uclinkUri = inputUri;

		// 兼容ucweb://格式的第三方链接，识别为uclink
		// 添加参数__uclink__=xxx到ucweb://里，使用该参数的值作为uclink
		// 统计字段：ucweb_link, convert_uclink
		if (inputUri != null && "ucweb".equalsIgnoreCase(inputUri.getScheme())) {
			// When the parameter is missing or empty, the ucweb Uri itself goes on and fails the
			// uclink scheme check below, so null is returned.
			String uclinkStr = inputUri.getQueryParameter("__uclink__");
			if (!StringUtil.isEmpty(uclinkStr)) {
				uclinkUri = Uri.parse(uclinkStr);

				// The stat is sent as soon as an inner link is found, before it is known whether
				// that link really has the uclink scheme; this needs ActivationState's statSender
				// to be initialized.
				StatSender statSender = ActivationState.Holder.getInstance().statSender;
				String ucwebLink = inputUri.toString();
				HashMap<String, String> statData = new HashMap<>();
				statData.put("ucweb_link", ucwebLink);
				statData.put("convert_uclink", uclinkStr);
				statSender.send("ucweb_cmpt", statData);
			}
		}

		if (uclinkUri != null) {
			inputUri = uclinkUri;
		}

		if (!"uclink".equalsIgnoreCase(inputUri.getScheme())) {
			return null;
		}

		ucLink = new UCLink();
		ucLink.setOriginUri(inputUri);

		// path 以 "/appKey" 开头时，去掉该前缀作为 biz
		String path = inputUri.getPath();
		String biz = null;
		if (!StringUtil.isEmpty(path)) {
			biz = path;
			String appKey = ConfigHolder.ConfigInstance.getInstance().appKey;
			if (!StringUtil.isEmpty(appKey)) {
				String appKeyPath = "/" + appKey;
				// Example with appKey "abc": path "/abc/open" gives biz "/open" and path "/abc"
				// gives an empty biz, while "/other" is kept whole.
				if (biz.startsWith(appKeyPath)) {
					biz = biz.substring(appKeyPath.length());
				}
			}
		}
		ucLink.setBiz(biz);
		UCLink.Action action = new UCLink.Action();
        ucLink.setAction(action);

		Set<String> queryParameterNames = inputUri.getQueryParameterNames();
		// Names match case-insensitively, and each value is read with getQueryParameter, which
		// returns the first decoded value for that name.
		for (String name : queryParameterNames) {
			if (StringUtil.isEmpty(name)) {
				continue;
			}

			if ("src_ch".equalsIgnoreCase(name)) {
				ucLink.setSrcChannel(inputUri.getQueryParameter(name));
			} else if ("src_bid".equalsIgnoreCase(name)) {
				ucLink.setSrcBid(inputUri.getQueryParameter(name));
			} else if ("src_scene".equalsIgnoreCase(name)) {
				ucLink.setSrcScene(inputUri.getQueryParameter(name));
			} else if ("action".equalsIgnoreCase(name)) {
				action.setActionName(inputUri.getQueryParameter(name));
			} else if ("src_pkg".equalsIgnoreCase(name)) {
				ucLink.setSrcPackageName(inputUri.getQueryParameter(name));
			} else if ("show_back".equalsIgnoreCase(name)) {
				String valStr = inputUri.getQueryParameter(name);
				// The show flags are true only for the value "1"; "true", "0", an empty value or
				// anything else sets false.
				ucLink.setShowBack("1".equalsIgnoreCase(valStr));
			} else if ("show_logo".equalsIgnoreCase(name)) {
				String valStr = inputUri.getQueryParameter(name);
				ucLink.setShowLogo("1".equalsIgnoreCase(valStr));
			} else if ("show_guide".equalsIgnoreCase(name)) {
				String valStr = inputUri.getQueryParameter(name);
				ucLink.setShowGuide("1".equalsIgnoreCase(valStr));
			} else if ("show_main".equalsIgnoreCase(name)) {
				String valStr = inputUri.getQueryParameter(name);
				ucLink.setShowMainWindow("1".equalsIgnoreCase(valStr));
			} else if ("src_page".equalsIgnoreCase(name)) {
				ucLink.setBackPage(inputUri.getQueryParameter(name));
			} else if ("src_desc".equalsIgnoreCase(name)) {
				ucLink.setBackDescription(inputUri.getQueryParameter(name));
			} else {
				// Each unrecognized name, such as "id", is copied onto the Action with its first
				// value.
				action.setParameter(name, inputUri.getQueryParameter(name));
			}
		}
		return ucLink;
	}

}
