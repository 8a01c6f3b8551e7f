/*
 * Checked exception, so callers must catch or declare it; it holds only an optional message.
 */
package tortanor.lib;

public class CommandeIncorrecteException extends Exception
{
	private static final long serialVersionUID = -8744287753192268894L;
	
	public CommandeIncorrecteException()
	{
	}
	
	public CommandeIncorrecteException(String message)
	{
		super (message);
	}
}
