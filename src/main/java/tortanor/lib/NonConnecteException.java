/*
 * Thrown by both Canal.enleverGC overloads when the login is absent from the channel.
 */
package tortanor.lib;

public class NonConnecteException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public NonConnecteException()
	{
	}
	
	public NonConnecteException(String message)
	{
		super (message);
	}
}
