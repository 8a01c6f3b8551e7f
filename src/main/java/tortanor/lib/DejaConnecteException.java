/*
 * Thrown by Canal.ajouterGC when the login already has a gestionnaire in the channel.
 */
package tortanor.lib;

public class DejaConnecteException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DejaConnecteException()
	{
	}
	
	public DejaConnecteException(String message)
	{
		super (message);
	}
}
