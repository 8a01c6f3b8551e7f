/*
 * Checked exception whose sole content is an optional message passed to its superclass.
 */
package tortanor.lib;

public class LoginIntrouvableException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LoginIntrouvableException()
	{
	}
	
	public LoginIntrouvableException(String message)
	{
		super (message);
	}
}
