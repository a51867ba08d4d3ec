/*
 * Configures the universal image loader once at application start. Default display options cache
 * images on disk, decode them as RGB_565 and show a fallback image on failure. The disk cache goes
 * in the external cache directory when available, otherwise the internal one. Entries expire after
 * 604800 seconds, which is seven days (7 × 86400).
 */
package jp.quavono.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.lang.reflect.Method;

import jp.quavono.R;

/**
 * Application
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		//キャッシュ
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnFail(R.raw.noimage)
				.build();

		Method externalCacheDir = null;
		File file = null;
		try
		{
			// This reflection checks that getExternalCacheDir exists; if the lookup fails, or
			// external storage is unavailable, the internal cache directory is used.
			externalCacheDir = Context.class.getMethod("getExternalCacheDir");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (externalCacheDir == null)
		{
			file = this.getCacheDir();
		}
		else
		{
			try {
				file = this.getExternalCacheDir();
			}catch (Exception e){
				e.printStackTrace();
			}
			if (file == null) {
				file = this.getCacheDir();
			}

		}
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.diskCache(new LimitedAgeDiskCache(file, 604800L))
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		// Must run before any ImageLoader use; doing it in Application.onCreate covers every
		// component.
		ImageLoader.getInstance().init(config);

	}

}
