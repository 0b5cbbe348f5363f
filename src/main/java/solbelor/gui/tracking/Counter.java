package solbelor.gui.tracking;

/**
 * Shared static progress state: current step, length of task,
 * description and message.
 */	
public abstract class Counter {
	public static long current = 0;
	public static long lengthOfTask = 0;
	public static String description = "";
	public static String message = "";
}
