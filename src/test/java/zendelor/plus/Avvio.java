/*
 * Draws the launched screen into a bitmap the size of the decor view, with native graphics so that
 * real pixels are drawn. It writes the bitmap as a PNG under target, relative to the working
 * directory, and prints the absolute path.
 */
package zendelor.plus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app on a device whose camera has a torch and saves its screen to target/avvio.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio extends AppTestCase {

	@Test
	public void avvia() throws Exception {
		View screen = launch(true).getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/avvio.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The quality of 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(png);
	}
}
