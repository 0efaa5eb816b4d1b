/*
 * Shared strings; logTag is the tag ServiceClient passes to every Android log warning.
 */
package talberia;

public class Constants {
	public static String logTag = "licensing";
	public static String emptyString = "";
}
