package com.belbelor.flowerkindergarten;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (`mvn -q test -Dtest=StartApp`): the stand-in back end, then the app as
 * Android starts it; prints the texts of the login screen and saves a picture of it.
 * Its name does not end in Test, so `mvn test` leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppHarness {

	@Test
	public void start() throws Exception {
		NormalActivityGroup group = startApp();
		View screen = group.getWindow().getDecorView();
		System.out.println("Screen: " + current(group).getClass().getSimpleName());
		for (String text : texts(screen)) {
			System.out.println("  " + text);
		}
		File picture = new File("target/screens/login.png");
		picture.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + picture.getAbsolutePath());
	}
}
