package com.elralio.nfdc;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.elralio.nfdc.utils.SpUtils;
import com.elralio.nfdc.view.UI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class App extends Application {

	public static final String AppName = "农房调查拍照";
	// 照片根目录：<外部存储>/nfdc/<宗地号>/<类别>/
	public static final String PhotoDirName = "nfdc";
	// 保存照片的最长边（像素）
	public static int PhotoSize = 1600;

	public static String LicenceUserName = "";
	public static String LicenceInstName = "";
	public static String LicencePhoneNumber = "";

	public static MainActivity mainActivity;

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		UI.init(this);
		LitePal.initialize(this);
		LicenceUserName = SpUtils.getString("LicenceUserName", "");
		LicenceInstName = SpUtils.getString("LicenceInstName", "");
		LicencePhoneNumber = SpUtils.getString("LicencePhoneNumber", "");
	}

	public static Context getContext() {
		return context;
	}

	public static void savePrefs() {
		SpUtils.putString("LicenceUserName", LicenceUserName);
		SpUtils.putString("LicenceInstName", LicenceInstName);
		SpUtils.putString("LicencePhoneNumber", LicencePhoneNumber);
	}

	public static void log(String message) {
		Log.d(AppName, String.valueOf(message));
	}

	public static void toast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	// 照片根目录，不存在时创建
	public static File photoFile() {
		File dir = new File(Environment.getExternalStorageDirectory(), PhotoDirName);
		Fn.mkdirs(dir);
		return dir;
	}

	// 拍照、录像、编辑用的临时文件，不在宗地目录中
	private static File newTempFile(String ext) {
		File dir = context.getExternalCacheDir();
		if (dir == null || !Fn.mkdirs(dir)) return null;
		return new File(dir, "temp_" + Fn.timeId() + ext);
	}

	public static File newPhotoFile() {
		return newTempFile(".jpg");
	}

	public static File newVideoFile() {
		return newTempFile(".mp4");
	}

	// <根目录>/<宗地号>/<类别>/<宗地号>_<类别>_<时间>.jpg|.mp4
	private static File newMediaFile(String parcel, String category, String ext) {
		return new File(new File(new File(photoFile(), parcel), category), parcel + "_" + category + "_" + Fn.timeId() + ext);
	}

	public static File newPhotoFile(String parcel, String category) {
		return newMediaFile(parcel, category, ".jpg");
	}

	public static File newVideoFile(String parcel, String category) {
		return newMediaFile(parcel, category, ".mp4");
	}

	// 根目录以下的各级目录名；根目录本身为空数组，根目录之外为 null
	public static String[] splitPhotoPath(File file) {
		File top = photoFile().getAbsoluteFile();
		List<String> names = new ArrayList<>();
		for (File f = file.getAbsoluteFile(); f != null; f = f.getParentFile()) {
			if (f.equals(top)) {
				String[] result = new String[names.size()];
				for (int i = 0; i < result.length; i++) result[i] = names.get(result.length - 1 - i);
				return result;
			}
			names.add(f.getName());
		}
		return null;
	}
}
