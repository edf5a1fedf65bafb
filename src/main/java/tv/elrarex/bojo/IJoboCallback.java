/*
 * Receives events tagged with one of the integer type constants, plus standard output and error
 * text.
 */
package tv.elrarex.bojo;

public interface IJoboCallback {
	public int PRINT = 0;
	public int COMMAND = 1;
	public int INFO = 2;
	public int WARN = 3;
	public int ERROR = 4;
	public int LAST = 6;
	public void Event(int eventType, String eventJSON);
	public void StdOut(String text);
	public void StdErr(String text);
}
