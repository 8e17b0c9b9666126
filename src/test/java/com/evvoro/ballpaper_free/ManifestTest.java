/*
 * Checks, through the package data Robolectric builds from the manifest, that exactly one service
 * answers the wallpaper service intent. That service must be Ballpaper, guarded by the
 * bind-wallpaper permission. Its metadata must also parse into a WallpaperInfo that names the same
 * service.
 */
package com.evvoro.ballpaper_free;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
	@Test
	public void theWallpaperPickerFindsBallpaper() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, services.size());
		ResolveInfo info = services.get(0);
		assertEquals(Ballpaper.class.getName(), info.serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, info.serviceInfo.permission);
		// This constructor reads the service's wallpaper meta-data and throws if it is missing or
		// cannot be parsed, so the test method declares Exception.
		WallpaperInfo wallpaper = new WallpaperInfo(context, info);
		assertEquals(Ballpaper.class.getName(), wallpaper.getServiceName());
	}
}
