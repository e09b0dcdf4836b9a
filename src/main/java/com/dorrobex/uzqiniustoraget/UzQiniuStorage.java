/*
 * Exposes Qiniu file uploads to script pages through the jsmethod_ entry points. configUploader
 * builds shared upload options (extra params, mime type, crc check, progress and cancel hooks) and
 * an UploadManager for the chosen zone. start uploads one file with those options and does nothing
 * until configUploader has run. cancel sets a flag that the cancel hook reports to the SDK.
 * Progress and completion both go through callBack, which reports only after addEventListener has
 * stored a listener context and fresh result objects.
 */
package com.dorrobex.uzqiniustoraget;

import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UzQiniuStorage extends UZModule {
	private UploadManager mUploadManager;
	/**
	 * Polled by the cancel signal while an upload runs; start resets it to false.
	 */
	private boolean mIsCancel;
	private UZModuleContext mListener;
	private JSONObject mResult;
	private JSONObject mErr;
	private UploadOptions mUploadOptions;

	public UzQiniuStorage(UZWebView webView) {
		super(webView);
	}

	public void jsmethod_configUploader(UZModuleContext moduleContext) {

		// 上传内容携带的参数
		Map<String, String> params = new HashMap<String, String>();
		JSONObject opts = moduleContext.optJSONObject("params");
		// Every value is read with optString, so numbers or nested objects are sent in their
		// string form.
		if (opts != null) {
			Iterator<String> keys = opts.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = opts.optString(key);
				params.put(key, value);
			}
		}

		// 上传文件的 mime 类型
		String mimeType = moduleContext.optString("mimeType");
		// 是否校验上传内容 crc32
		boolean checkCrc = moduleContext.optBoolean("checkCrc");
		// 当前上传的百分比
		UpProgressHandler progressHandler = new UpProgressHandler() {
			@Override
			public void progress(String key, double percent) {
				callBack("uploading", key, percent, null);
			}
		};
		// 取消上传
		UpCancellationSignal cancelSignal = new UpCancellationSignal() {
			@Override
			public boolean isCancelled() {
				return mIsCancel;
			}
		};
		// Kept in a field and reused by every later start until configUploader is called again.
		mUploadOptions = new UploadOptions(params, mimeType, checkCrc,
				progressHandler, cancelSignal);

		// Any unrecognised or missing zone falls back to zone0; for example "z3" selects
		// Zone.zone0.
		String zone = moduleContext.optString("zone", "z0");
		Zone uploadZone;
		if (zone.equals("z1")) {
			uploadZone = Zone.zone1;
		} else if (zone.equals("z2")) {
			uploadZone = Zone.zone2;
		} else if (zone.equals("na0")) {
			uploadZone = Zone.zoneNa0;
		} else {
			uploadZone = Zone.zone0;
		}
		Configuration configuration = new Configuration.Builder()
				.zone(uploadZone)
				.build();
		mUploadManager = new UploadManager(configuration);
	}

	public void jsmethod_start(UZModuleContext moduleContext) {
		if (mUploadManager == null)
			return;
		// Clears a cancel left over from an earlier upload so that it does not stop this one.
		mIsCancel = false;
		String filePath = moduleContext.makeRealPath(moduleContext
				.optString("path"));
		String key = moduleContext.optString("key");
		String token = moduleContext.optString("token");
		// 上传结束的回调方法
		UpCompletionHandler completionHandler = new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info,
					JSONObject response) {
				// Percent is passed as 0 because the complete branch of callBack never writes it.
				callBack("complete", key, 0, info);
			}
		};
		mUploadManager.put(filePath, key, token, completionHandler,
				mUploadOptions);
	}

	public void jsmethod_cancel(UZModuleContext moduleContext) {
		mIsCancel = true;
	}

	/**
	 * A later call replaces the stored context, so only the most recent listener receives events.
	 */
	public void jsmethod_addEventListener(UZModuleContext moduleContext) {
		mResult = new JSONObject();
		mErr = new JSONObject();
		mListener = moduleContext;
	}

	/**
	 * The same result object is reused for every event, so keys left from one event type are
	 * removed before the other is filled in; after a completion, progress starts a new object.
	 */
	private void callBack(String eventType, String key, double percent,
			ResponseInfo info) {
		if (mListener == null)
			return;
		try {
			mResult.put("eventType", eventType);
			mResult.put("key", key);
			if (eventType.equals("complete")) {
				if (mResult.has("percent"))
					mResult.remove("percent");

				mResult.put("statusCode", info.statusCode);
				mResult.put("reqId", info.reqId);
				mResult.put("xlog", info.xlog);
				mResult.put("xvia", info.xvia);
				mResult.put("host", info.host);
				mResult.put("ip", info.ip);
				mResult.put("duration", info.duration);
				mResult.put("id", info.id);
				mResult.put("timeStamp", info.timeStamp);
				mResult.put("canceled", info.isCancelled());
				mResult.put("ok", info.isOK());
				mResult.put("broken", info.isNetworkBroken());
				mResult.put("notQiniu", info.isNotQiniu());
				// The same mErr object is referenced here, so the code and domain set just below
				// are still present when success sends mResult.
				mResult.put("error", mErr);

				mErr.put("code", info.statusCode);
				mErr.put("domain", info.error);
			} else {
				// The presence of "ok" marks a finished upload, so the next progress event starts
				// a clean object instead of carrying the completion fields.
				if (mResult.has("ok"))
					mResult = new JSONObject().put("eventType", eventType).put("key", key);

				mResult.put("percent", percent);
			}

			// Passing false keeps the script callback registered, so repeated progress and
			// completion events reach the same handler.
			mListener.success(mResult, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
