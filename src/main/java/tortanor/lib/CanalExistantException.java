/*
 * Checked exception carrying an optional message; it declares nothing beyond its two constructors.
 */
package tortanor.lib;

public class CanalExistantException extends Exception
{
	private static final long serialVersionUID = 5660134065961593395L;

	public CanalExistantException()
	{
	}
	
	public CanalExistantException(String message)
	{
		super (message);
	}
}
