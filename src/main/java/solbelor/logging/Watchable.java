/*
 * Progress source that StateBar and StateScreen poll on their timers.
 */
package solbelor.logging;

public interface Watchable {
	public String getTitle();
	public String getDescription();
	public String getMessage();
	public int getCurrent();
	public int getLengthOfTask();
	public void cancle();
	}
