package com.belbelor.flowerkindergarten.school;

import android.app.ActivityGroup;
import android.os.Environment;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.util.API;
import com.belbelor.util.choosePhoto.ChooseImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stub.server.Clazz;
import stub.server.Store;
import stub.server.StubServer;

/** Steps of the kindergarten tests: a class in the store, the phone's photos, the home screen. */
final class SchoolSteps {
	private SchoolSteps() {}

	/** Stand-in for clasx/create (another branch): a class of the director's school taught by that teacher; its cid. */
	static int newClass(String directorMobile, String name, String teacherMobile) {
		Store store = StubServer.current().store();
		synchronized (store) {
			Clazz c = new Clazz();
			c.cid = store.nextId("cid");
			c.scid = store.accountByMobile(directorMobile).scid;
			c.cgid = 1;
			c.name = name;
			c.created = Store.now();
			c.teachers.add(store.accountByMobile(teacherMobile).uid);
			store.classes.put(c.cid, c);
			return c.cid;
		}
	}

	/** The screen on top of the main screen's current tab. */
	static <T extends android.app.Activity> T home(MainActivity main) {
		return AppHarness.current((ActivityGroup) AppHarness.current(main));
	}

	/**
	 * The host's part of the album: n pictures on the phone's storage, handed to the chooser's
	 * listener as the chooser hands the picked paths; the app's temp folder on the same storage.
	 */
	static void pickFromPhone(int n) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		API.TEMP_PATH = new File(Environment.getExternalStorageDirectory(), "appdata/Temp").getPath();
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			File f = new File(dir, "IMG_" + i + ".jpg");
			ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", f);
			paths.add(f.getPath());
		}
		Field listener = ChooseImageActivity.class.getDeclaredField("listener");
		listener.setAccessible(true);
		((ChooseImageActivity.OnChooseImageListener) listener.get(null)).onChoose(paths);
	}
}
