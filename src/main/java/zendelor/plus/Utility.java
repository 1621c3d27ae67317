/*
 * Saves Preferenze to and loads it from a private file by Java serialization.
 */
package zendelor.plus;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Utility {

	public static void salvaPreferenze(Context ctx, Preferenze preferenze) {

		try {
			// MODE_PRIVATE overwrites any earlier file, and failures are swallowed, so a failed
			// save leaves nothing reported.
			FileOutputStream fos = ctx.openFileOutput("preferenze.dat",
					Context.MODE_PRIVATE);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(preferenze);
				oos.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
		}
	}

	public static Preferenze caricaPreferenze(Context ctx) {

		Preferenze preferenze = null;
		try {
			FileInputStream fis = ctx.openFileInput("preferenze.dat");
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				preferenze = (Preferenze) ois.readObject();
				ois.close();
			} finally {
				fis.close();
			}

		} catch (Exception e) {
			preferenze = new Preferenze();
		}
		return preferenze;
	}

}
