package tortanor.lib;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A channel whose members are keyed by login. With neither name nor subject it counts as empty and
 * can be reused through initialiser.
 */
public class Canal implements Vide
{
	// La liste des GC connectés à ce canal
	private final HashMap<String, GestionnaireConnexion> listeGestionnaires = new HashMap<String, GestionnaireConnexion>();
	private String nom;
	private String sujet;
	
	public Canal()
	{
	}
	
	public Canal(String nouveauNom, String nouveauSujet)
	{
		this.nom = nouveauNom;
		this.sujet = nouveauSujet;
	}
	
	/**
	 * Ajoute un GC à la liste des GC connectés au canal
	 * @param gc
	 * @throws DejaConnecteException 
	 * @throws IOException 
	 */
	public synchronized void ajouterGC(GestionnaireConnexion gc) throws DejaConnecteException, IOException
	{
		// Le login sert à identifier le GC
		String login = gc.getClient().getLogin();
		// Si le GC est déjà dans la liste, il y a une exception
		if (!this.listeGestionnaires.containsKey(login))
		{
			// The member is added before notifying, so the joining GC also receives its own
			// REJOINT event.
			this.listeGestionnaires.put(login, gc);
			this.notifier(Evenement.REJOINT, login, "");
		}
		else
		{
			throw new DejaConnecteException(login + " est deja dans " + this.nom);
		}
	}
	
	/**
	 * Met a jour le sujet et notifie tout les GC
	 * @param nouveauSujet Le nouveau sujet
	 * @throws IOException 
	 */
	public void changerSujet(String nouveauSujet) throws IOException
	{
		this.sujet = nouveauSujet;
		// SUJETCHANGE carries no login; the new subject travels as the text.
		this.notifier(Evenement.SUJETCHANGE, "", nouveauSujet);
	}
	
	/**
	 * Supprime un GC de la liste des GC connectés au canal
	 * @param gc
	 * @throws NonConnecteException 
	 * @throws IOException 
	 */
	public synchronized void enleverGC(GestionnaireConnexion gc) throws NonConnecteException, IOException
	{
		String login = gc.getClient().getLogin();
		if (this.listeGestionnaires.containsKey(login))
		{
			// The member is removed before notifying, so the leaving GC does not receive its own
			// PARTI event.
			this.listeGestionnaires.remove(login);
			this.notifier(Evenement.PARTI, login, "");
		}
		else
		{
			throw new NonConnecteException(login + " n'est pas dans " + this.nom);
		}
	}
	
	/**
	 * Removes by login without notifying the remaining members.
	 */
	public synchronized void enleverGC(String login) throws NonConnecteException
	{
		if (this.listeGestionnaires.containsKey(login))
		{
			this.listeGestionnaires.remove(login);
		}
		else
		{
			throw new NonConnecteException(login + " n'est pas dans " + this.nom);
		}
	}
	
	/**
	 * Retourne vrai si le canal n'a ni nom ni sujet, faux sinon
	 * Methode de Vide
	 * @return true / false
	 */
	public boolean estVide()
	{
		// Both fields must be null; a channel with only one of them set is not empty.
		if (this.nom == null && this.sujet == null)
		{
			return true;
		}
		return false;
	}
	
	public String getNom()
	{
		return this.nom;
	}
	
	/**
	 * La signature du canal
	 * @return <nomCanal> "<sujetCanal>" <nbMembre>
	 */
	public String getSignature()
	{
		// For example, name #java, subject aide and 3 members give: #java "aide" 3. An empty
		// channel gives null.
		return (this.estVide()) ? null : this.nom + " \"" + this.sujet + "\" " + this.listeGestionnaires.size();
	}
	
	public String getSujet()
	{
		return this.sujet;
	}
	
	/**
	 * Initialise le nom et le sujet du canal
	 * @param nouveauNom	Le nouveau nom du canal
	 * @param nouveauSujet	Le nouveau sujet du canal
	 */
	public void initialiser(String nouveauNom, String nouveauSujet)
	{
		this.nom = nouveauNom;
		this.sujet = nouveauSujet;
	}
	
	/**
	 * Liste tout les membres d'un canal
	 * @return tout les membre du canal
	 */
	public synchronized String listerMembre()
	{
		StringBuffer res = new StringBuffer();
		// Parcourt uniquement les entrees de la map et non les clefs
		int i = 0;
		for (Map.Entry<String, GestionnaireConnexion> entry : this.listeGestionnaires.entrySet())
		{
			GestionnaireConnexion valeur = entry.getValue();
			res.append(valeur.getClient().getLogin());
			// The separator goes only between logins, so the result has no trailing space; an
			// empty channel yields "".
			if (i != this.listeGestionnaires.size()-1)
			{
				res.append(" ");
			}
			i++;
		}
		return res.toString();
	}
	
	/**
	 * Notifie tout les GC du canal qu'un evenement s'est passe
	 * @param evenement L'evenement survenu
	 * @param login
	 * @param texte
	 * @throws IOException 
	 */
	public synchronized void notifier(Evenement evenement, String login, String texte) throws IOException
	{
		// Parcourt uniquement les entrees de la map et non les clefs
		for (Map.Entry<String, GestionnaireConnexion> entry : this.listeGestionnaires.entrySet())
		{
			GestionnaireConnexion valeur = entry.getValue();
			if (valeur != null)
			{
				// If one GC throws IOException, the loop stops and the members after it are not
				// notified.
				valeur.notifier(this.nom, evenement, login, texte);
			}
		}
	}
	
	/**
	 * Vide le canal
	 * Methode de Vide
	 */
	public synchronized void vider()
	{
		// Members are cleared without any PARTI event, and estVide becomes true.
		this.nom = null;
		this.sujet = null;
		// Enleve tout les GC du canal
		this.listeGestionnaires.clear();
	}
}
