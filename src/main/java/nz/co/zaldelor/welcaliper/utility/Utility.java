/*
 * Static string helpers: plain concatenation, short names and the CSV pieces getSessionDump builds
 * exports from.
 */
package nz.co.zaldelor.welcaliper.utility;

public class Utility {

	public static String joinString(String[] fields){
		String joinedString = new String();
		for (String s : fields){
			joinedString = joinedString.concat(s);
		}
		return joinedString;
	}

	public static String getShortFullName(String firstName, String lastName){
		// firstName must be non-empty, since charAt(0) is read; Caliper and User give C.User.
		return firstName.charAt(0) + "." + lastName;
	}

	public static void addCSVSeperator(StringBuilder sb) {
		sb.append(",");
	}
	
	public static void addCSVValue(StringBuilder sb, String value) {
		sb.append("\"");
		sb.append(value);
		sb.append("\"");
	}
	
	public static void addCSVNewLine(StringBuilder sb) {
		sb.append("\n");
	}

}
