/*
 * Checked exception whose only state is the optional message passed to Exception.
 */
package tortanor.lib;

public class CanalInexistantException extends Exception
{
	private static final long serialVersionUID = -4418264886919735534L;

	public CanalInexistantException()
	{
	}
	
	public CanalInexistantException(String message)
	{
		super (message);
	}
}
