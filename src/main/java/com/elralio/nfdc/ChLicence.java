package com.elralio.nfdc;

import android.content.Context;
import android.provider.Settings;

import com.elralio.nfdc.utils.SpUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// 授权客户端：向授权服务器申请授权，保存并校验服务器返回的授权
public class ChLicence {

	public interface Listener {
		void afterResponse(ChLicence licence, int code, String message);
	}

	public static final int Granted = 10000;
	public static final String ThisAppId = "com.elralio.nfdc";
	public static String ThisDeviceId = null;
	private static final String LicenceUrl = "http://license.example/Licence.ashx";

	public Listener listener;
	public String userName, institution, PhoneNumber, deviceId, InviteCode, PromoCode;
	public Date timeStart, timeEnd;
	private String appIdMd5;
	private int shareCount;
	private String response;

	public static void init(Context context) {
		ThisDeviceId = md5(deviceID(context));
	}

	public static String deviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public ChLicence(String userName, String institution, String phone) {
		this.userName = userName;
		this.institution = institution;
		this.PhoneNumber = phone;
		this.deviceId = ThisDeviceId;
	}

	// 读取已保存的授权
	public ChLicence(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		try (InputStream in = new FileInputStream(file)) {
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) break;
				n += r;
			}
		}
		try {
			parse(new String(data, StandardCharsets.UTF_8));
		} catch (JSONException | ParseException e) {
			throw new IOException("授权文件无法读取: " + e.getMessage());
		}
	}

	private static SimpleDateFormat timeFmt() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	}

	// 服务器的授权应答：result_code 为 10000 时带有授权内容
	private int parse(String body) throws JSONException, ParseException {
		JSONObject o = new JSONObject(body);
		int code = o.getInt("result_code");
		if (code == Granted) {
			userName = o.getString("user_name");
			institution = o.getString("inst_name");
			PhoneNumber = o.optString("phoneNumber");
			appIdMd5 = o.getString("app_id_md5");
			deviceId = o.getString("device_id");
			InviteCode = o.optString("InviteCode");
			PromoCode = o.optString("PromoCode");
			timeStart = timeFmt().parse(o.getString("time_start"));
			timeEnd = timeFmt().parse(o.getString("time_end"));
			shareCount = o.optInt("share_count");
			response = body;
		}
		return code;
	}

	public void request() {
		String device = ThisDeviceId != null ? ThisDeviceId : md5(deviceID(App.getContext()));
		OkGo.<String>post(LicenceUrl)
				.tag(this)
				.params("user_name", userName)
				.params("inst_name", institution)
				.params("phoneNumber", PhoneNumber)
				.params("app_id_md5", md5(ThisAppId))
				.params("device_id", device)
				.isMultipart(true)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(Response<String> r) {
						int code;
						String message;
						try {
							code = parse(r.body());
							message = new JSONObject(r.body()).optString("result_message");
						} catch (JSONException | ParseException e) {
							code = -1;
							message = "授权服务器应答无法识别";
						}
						if (listener != null) listener.afterResponse(ChLicence.this, code, message);
					}

					@Override
					public void onError(Response<String> r) {
						super.onError(r);
						if (listener != null) listener.afterResponse(ChLicence.this, -1, "网络连接发生错误！");
					}
				});
	}

	// 保存服务器给出的授权，供下次启动读取
	public void writeResponse(File file) throws IOException {
		if (response == null) throw new IOException("没有可保存的授权");
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(response.getBytes(StandardCharsets.UTF_8));
		}
	}

	// 授权须属于本应用和本机；通过时记下是否付费未过期和邀请人数
	public boolean check() {
		if (response == null || ThisDeviceId == null) return false;
		if (!md5(ThisAppId).equals(appIdMd5) || !ThisDeviceId.equals(deviceId)) return false;
		SpUtils.putBoolean("share_flag", timeEnd.after(new Date()));
		SpUtils.putInt("share_count", shareCount);
		return true;
	}

	public String getAuthorizedStime() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(timeStart);
	}

	public String getAuthorizedEtime() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(timeEnd);
	}
}
