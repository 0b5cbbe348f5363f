package tool.thread;

/**
 * Is told about an object that another part created for it.
 */
public interface Notifiable
{
	/**
	 * The object comes as Object; the receiver casts it to the type it expects.
	 */
	public void notify(Object created);
}
