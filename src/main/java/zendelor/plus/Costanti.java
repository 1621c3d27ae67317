/*
 * Holds application-wide static values: an analytics identifier, support email and package name.
 */
package zendelor.plus;

public class Costanti {

	
	public static String ANALYTICS_ID = "UA-XXXXXXXX-X";
	public static String SUPPORT_EMAIL = "support@app.example";
	public static String PACKAGE_NAME = "zendelor.plus";
}
