/*
 * Checked exception holding only an optional message handed to Exception.
 */
package tortanor.lib;

public class IdentifierException extends Exception
{
	private static final long serialVersionUID = 1L;

	public IdentifierException()
	{
	}
	
	public IdentifierException(String message)
	{
		super (message);
	}
}
