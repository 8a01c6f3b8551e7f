/*
 * Checked exception with a no-argument constructor and a message constructor, and nothing else.
 */
package tortanor.lib;

public class NbCanauxMaxException extends Exception
{
	private static final long serialVersionUID = 5660134065961593395L;

	public NbCanauxMaxException()
	{
	}
	
	public NbCanauxMaxException(String message)
	{
		super (message);
	}
}
