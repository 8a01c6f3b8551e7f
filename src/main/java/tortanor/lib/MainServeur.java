package tortanor.lib;

import java.io.IOException;

public class MainServeur
{
	/**
	 * Entree principale
	 * @param args Ne sert a rien
	 */
	public static void main(String[] args)
	{
		// Each failure below is only logged; main then returns and nothing is rethrown.
		try
		{
			new Serveur().lancer();
		}
		catch (IOException e)
		{
			// Every IOException from lancer is reported as the port being in use.
			Serveur.logServeur.logMessage("Le port est déjà utilisé");
			Serveur.logServeur.logException("MainServeur", "main", e);
		}
		catch (ClassNotFoundException e)
		{
			Serveur.logServeur.logMessage("Classe non trouvée");
			Serveur.logServeur.logException("MainServeur", "main", e);
		}
		// Si la BDD est mal créé
		catch (RuntimeException e)
		{
			Serveur.logServeur.logMessage("BDD non trouvée");
			Serveur.logServeur.logException("MainServeur", "main", e);
		}
	}
}
