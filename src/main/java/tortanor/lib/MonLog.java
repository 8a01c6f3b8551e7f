package tortanor.lib;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Wraps a java.util.logging Logger writing to one file per day and per name.
 */
public class MonLog
{
	// Descripteur du fichier
	private Handler descripteur;
	private final DateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy");
	private Logger log;
	
	public MonLog()
	{
	}
	
	public MonLog(String nom)
	{
		// On donne un nom au log afin de s'y retrouver
		this.log = Logger.getLogger("tortanor.lib.MonLog" + nom);
		this.log.setLevel(Level.ALL);

		String date = this.formatDate.format(new Date());
		try
		{
			// ./Logs/dd-MM-yyyy.Nom.log
			File logFile = new File("." + File.separator + "Logs" + File.separator + date + "." + nom + ".log");
			logFile.getParentFile().mkdirs();
			if (!logFile.createNewFile())
			{
				// Le fichier existe deja : on ecrit a la suite
				// La destination est le chemin absolu du fichier
				this.descripteur = new FileHandler(logFile.getAbsolutePath(), true);
			}
			else
			{
				// Without the append flag FileHandler truncates, which loses nothing because the
				// file was just created.
				this.descripteur = new FileHandler(logFile.getAbsolutePath());
			}
		}
		catch (SecurityException e)
		{
			Serveur.logServeur.logMessage("Erreur de sécurité");
			Serveur.logServeur.logException("MonLog", "MonLog", e);
		}
		catch (IOException e)
		{
			Serveur.logServeur.logMessage("Erreur d'entrée sortie");
			Serveur.logServeur.logException("MonLog", "MonLog", e);
		}
		
		// Le descripteur reste nul si le fichier n'a pas pu etre ouvert
		if (this.descripteur != null)
		{
			this.descripteur.setFormatter(new SimpleFormatter());
			this.log.addHandler(this.descripteur);
		}
	}
	
	/**
	 * Ferme le handler
	 */
	public void fermer() { if (this.descripteur != null) this.descripteur.close(); }
	
	/**
	 * throwing logs at FINER, which is recorded only because the level was set to ALL.
	 */
	public void logException(String classe, String methode, Throwable exception) { this.log.throwing(classe, methode, exception); }
	/**
	 * Messages also reach the parent handlers, since useParentHandlers is left on.
	 */
	public void logMessage(String message) { this.log.info (message); }
}
