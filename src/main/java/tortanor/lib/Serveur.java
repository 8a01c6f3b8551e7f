package tortanor.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

/**
 * @class	Serveur
 * 	Serveur
 * 		Notre serveur, contrôlé par une socket dédié, permet les connexions, etc
 * 		Le lancement s'effectue avec la méthode <I>lancer()</I>
 * @see ServerSocket
 * @see GestionnaireConnexion
 * @see Canal
 */
public class Serveur
{
	private static int CANAUX_MAX;	//Le nombre maximum de canaux
	private static int CONNEXION_MAX; //Le nombre maximum de clients qui peuvent se connecter
	private static int PORT_ECOUTE;			//Le port d'écoute
	private Connection conn;
	public static MonLog logCanaux;
	public static MonLog logCoDeco;
	public static MonLog logServeur;
	public static String MOTD;
	private static String MDP_BDD;
	private static String MSG_CONNEXION_MAX;
	private static String MSG_UTL_BANNI;
	private static String NOM_BDD;
	private static String SERVEUR_BDD;
	private static int PORT_SERVEUR_BDD;
	private static String USER_BDD;
	
	private boolean lance = false;
	private ArrayList<Canal> listeCanaux = new ArrayList<Canal>(); //La liste des canaux sur le serveur
	private ArrayList<GestionnaireConnexion> listeGestionnaire = new ArrayList<GestionnaireConnexion>(); //La liste des threads GestionnaireConnexion
	private int nbCanaux;			
	private int nbGC;		
	private final ServerSocket socket;

	
	public Serveur() throws IOException, RuntimeException
	{
		//initialisation des attributs et du tableau de GestionnaireConnexion
		configuration(nbGC,nbCanaux);
		socket = new ServerSocket(PORT_ECOUTE);
		for(int i=0;i<CONNEXION_MAX;i++)
		{
			listeGestionnaire.add(new GestionnaireConnexion());
		}
		for(int i=0;i<CANAUX_MAX;i++)
		{
			listeCanaux.add(new Canal());
		}
	}

	/**
	 * ajouterGC
	 * 		Ajoute un gestionnaire de connexion dans le tableau
	 * 		Prend le premier emplacement vide de la liste pour initialiser le GestionnaireConnexion
	 * 		et lance son thread.
	 * @param <I>clientSocket</I>
	 * 		La socket ouverte avec le client
	 * @see premierVide
	 * @see GestionnaireConnexion
	 */
	public void ajouterGC(Socket clientSocket)
	{
		nbGC++;
		int i = premierVide(listeGestionnaire);
		if(i != -1)//S'il y a de la place
		{
			listeGestionnaire.get(i).initialisationGestionnaire(clientSocket, this, i);
			new Thread(listeGestionnaire.get(i)).start();
		}
	}
	

	public void bannirUtilisateur(String login) throws LoginIntrouvableException, IOException, NonConnecteException
	{
		int place = chercherUtilisateur(login);
		if(place != -1)
		{
			//SEND UPDATE
			try {
				PreparedStatement state = conn.prepareStatement("UPDATE utilisateurs SET active = '0' WHERE identifiant = ?");
				state.setString(1, login);
				state.executeUpdate();
				
				for(Canal canal : listeCanaux)
				{
					try {
						canal.enleverGC(login);
						canal.notifier(Evenement.BANNI, login, "");
					} catch (NonConnecteException e) {
						// Il n'est pas dans ce canal
					}
				}
				listeGestionnaire.get(place).stopper(MSG_UTL_BANNI);
				nbGC--;
				logCoDeco.logMessage("Le client "+login+" a été banni");
				state.close();
			} catch (SQLException e) {
				logServeur.logException("Serveur", "bannirUtilisateur", e);
			}
		}
		else
			throw new LoginIntrouvableException(login+" n'est pas connecté");
	}
	
	/**
	 * canalExistant
	 * 		Verifie l'existance d'un canal
	 * @param <I>nom</I>
	 * 		Nom du canal
	 * @see Canal
	 * @return canalExistant
	 * 		la position du canal dans la liste, -1 s'il n'existe pas
	 */
	public int canalExistant(String nom)
	{
		for(int i=0;i<listeCanaux.size();i++)
		{
			if(listeCanaux.get(i).getNom() != null && listeCanaux.get(i).getNom().equals(nom) )
					return i;
		}
		return -1;
	}
	
	/**
	 * changerSujetCanal
	 * 		Change le sujet du canal
	 * @param <I>nom</I>
	 * 		Nom du canal
	 * @param <I> sujet</I>
	 * 		Le nouveau sujet
	 * @see Canal
	 * @exception CanalInexistantException
	 * @throws IOException 
	 */
	public void changerSujetCanal(String nom, String sujet) throws CanalInexistantException, IOException
	{
		int position = canalExistant(nom);
		if(position != -1)
		{
			listeCanaux.get(position).changerSujet(sujet);
			logCanaux.logMessage("Le sujet du canal "+nom+" a été changé en "+sujet);
		}
		else
		{
			throw new CanalInexistantException();
		}
	}
	
	
	/**
	 * chercherUtilisateur
	 * 		Cherche un utilisateur
	 * @param <I>login</I>
	 * 		Nom d'utilisateur
	 * @return
	 * 		la position dans la liste ou -1
	 */
	private int chercherUtilisateur(String login)
	{
		boolean trouve = false;
		int i;
		for(i=0;i<listeGestionnaire.size();i++)
		{
			if(!listeGestionnaire.get(i).getClient().estVide())
			{
				if(listeGestionnaire.get(i).getClient().getLogin().equals(login))
				{
					trouve = true;
					break;
				}
			}
		}
		if(trouve)
			return i;
		else
			return -1;
	}
	
	/**
	 * configuration
	 * 		Configure le serveur à partir d'un fichier de configuration
	 * @param <I>nbCo</I>
	 * 		Nombre de connectés
	 * @param <I>nbC</I>
	 * 		Nombre de canaux
	 */
	public static void configuration(int nbCo,int nbC) throws RuntimeException
	{
		//Définit l'enregistrement de log
		logCanaux = new MonLog("Canaux");
		logServeur = new MonLog("Serveur");
		logCoDeco = new MonLog("CoDeco");

		//Charge le fichier de configuration
		File file = new File("."+File.separator+"conf"+File.separator+"serveur.conf");
		try {
			
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String contenu = r.readLine();
			int i=0;
			
			while(contenu != null)
			{
				if(!contenu.startsWith("#"))
				{			
					String[] tab = contenu.split("=");
					if (tab[0].equals("PORT_ECOUTE"))
					{
						PORT_ECOUTE = Integer.parseInt(tab[1]);
						i++;
					}
					else if(tab[0].equals("CONNEXION_MAX"))
					{
						CONNEXION_MAX = Integer.parseInt(tab[1]);
						i++;
					}
					else if(tab[0].equals("CANAUX_MAX"))
					{
						CANAUX_MAX = Integer.parseInt(tab[1]);
						i++;
					}
					else if(tab[0].equals("MOTD"))
					{
						MOTD = "";
						if(tab[1].contains("\\\\"))
						{
							String phrase = tab[1];
							while(phrase.contains("\\\\"))
							{
								if(phrase.contains("%d"))
								{
									Date aujourdui = new java.util.Date();
									DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy"); 
									phrase = phrase.replace("%d", dateFormat.format(aujourdui));
								}
								if(phrase.contains("%ip"))
								{
									phrase = phrase.replace("%ip",getIp());
								}
								if(phrase.contains("%nc"))
								{
									phrase = phrase.replace("%nc",Integer.toString(nbC));
								}
								if(phrase.contains("%nu"))
								{
									phrase = phrase.replace("%nu",Integer.toString(nbCo));
								}
								MOTD += phrase.substring(1, phrase.length()-2);
								phrase = r.readLine();
							}
							
							if(phrase.contains("%d"))
							{
								Date aujourdui = new java.util.Date();
								DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy"); 
								phrase = phrase.replace("%d", dateFormat.format(aujourdui));
							}
							if(phrase.contains("%ip"))
							{
								phrase = phrase.replace("%ip",getIp());
							}
							if(phrase.contains("%nc"))
							{
								phrase = phrase.replace("%nc",Integer.toString(nbC));
							}
							if(phrase.contains("%nu"))
							{
								phrase = phrase.replace("%nu",Integer.toString(nbCo));
							}
							MOTD += phrase.substring(0, phrase.length()-1);
						}
						else
							MOTD = tab[1].substring(1, tab[1].length()-1);
						
						i++;
					}
					else if(tab[0].equals("MSG_CONNEXION_MAX"))
					{
						MSG_CONNEXION_MAX = tab[1].substring(1, tab[1].length()-1);
						i++;
					}
					else if(tab[0].equals("MSG_UTL_BANNI"))
					{
						MSG_UTL_BANNI = tab[1].substring(1, tab[1].length()-1);
						i++;
					}
					else if(tab[0].equals("SERVEUR_BDD"))
					{
						SERVEUR_BDD = tab[1].substring(1, tab[1].length()-1);
						i++;
					}
					else if(tab[0].equals("PORT_SERVEUR_BDD"))
					{
						PORT_SERVEUR_BDD = Integer.parseInt(tab[1]);
						i++;
					}
					else if(tab[0].equals("NOM_BDD"))
					{
						NOM_BDD = tab[1].substring(1, tab[1].length()-1);
						i++;
					}
					else if(tab[0].equals("USER_BDD"))
					{
						USER_BDD = tab[1].substring(1, tab[1].length()-1);
						i++;
					}
					else if(tab[0].equals("MDP_BDD"))
					{
						MDP_BDD = tab[1].substring(1, tab[1].length()-1);
						i++;
					}
				}
				contenu = r.readLine();
			}
			
			r.close();
			if(i != 11)
			{
				logServeur.logMessage("Une erreur est survenu avec le fichier de configuration, tout les paramètres n'ont pas été trouvés.");
				logServeur.logException("Serveur", "configuration", new RuntimeException());
				throw new RuntimeException();
			}
			
		} 
		catch(UnsupportedEncodingException e)
		{
			logServeur.logMessage("Le fichier de configuration est introuvable.");
			logServeur.logException("Serveur", "configuration", new RuntimeException());
			throw new RuntimeException();
		}
		catch (FileNotFoundException e) 
		{
			logServeur.logMessage("Le fichier de configuration est introuvable.");
			logServeur.logException("Serveur", "configuration", e);
			throw new RuntimeException();
		} catch (IOException e) {
			logServeur.logException("Serveur", "configuration", e);
		}
	}

	/**
	 * connexion
	 * 		Se connecte à la base de donnée
	 */
	public void connexion() throws ClassNotFoundException
	{
		Class.forName("com.mysql.jdbc.Driver");
		String url = "jdbc:mysql://"+SERVEUR_BDD+":"+PORT_SERVEUR_BDD+"/"+NOM_BDD;
		
		try{
			conn = DriverManager.getConnection(url,USER_BDD,MDP_BDD);
			logServeur.logMessage("Connection bdd effective !");
		}catch(SQLException e){
			logServeur.logMessage("Connection bdd echoué");
			logServeur.logException("Serveur", "connexion", e);
			throw new RuntimeException();
		}
	}
	
	/**
	 * connexion_directe
	 * 		Connexion directe du canal au GestionnaireConnexion
	 * @param <I>login</I>
	 * 		Nom d'utilisateur
	 * @see GestionnaireConnexion
	 * @see chercherUtilisateur
	 * @exception LoginIntrouvableException
	 * @return listeGestionnaire.get(position)
	 * 		Le gestionnaire recherché
	 */
	public GestionnaireConnexion connexion_directe(String login) throws LoginIntrouvableException
	{
		int position = chercherUtilisateur(login);
		if(position != -1)
			return listeGestionnaire.get(position); //Retourne le Gestionnaire correspondant à l'utilisateur souhaité
		else
			throw new LoginIntrouvableException();
	}
	
	/**
	 * connexion_directe_accepte
	 * 		Connexion directe du canal au GestionnaireConnexion
	 * @param <I>login</I>
	 * 		Nom d'utilisateur
	 * @see GestionnaireConnexion
	 * @see chercherUtilisateur
	 * @exception LoginIntrouvableException
	 * @return listeGestionnaire.get(position)
	 * 		Le gestionnaire recherché
	 */
	public GestionnaireConnexion connexion_directe_accepte(String login) throws LoginIntrouvableException
	{
		int position = chercherUtilisateur(login);
		if(position != -1)
			return listeGestionnaire.get(position); //Retourne le Gestionnaire correspondant à l'utilisateur souhaité
		else
			throw new LoginIntrouvableException();
	}
	
	public GestionnaireConnexion connexion_directe_refuse(String login) throws LoginIntrouvableException
	{
		int position = chercherUtilisateur(login);
		if(position != -1)
			return listeGestionnaire.get(position);
		else
			throw new LoginIntrouvableException();
	}
	
	
	/**
	 * creerCanal
	 * 		Cree un nouveau canal
	 * @param <I>nom</I>
	 * 		Nom du canal
	 * @param <I>sujet</I>
	 * 		Le sujet du canal
	 * @see premierVide
	 * @exception CanalExistantException
	 * @exception NbCanauxMaxException
	 */
	public void creerCanal(String nom, String sujet) throws CanalExistantException, NbCanauxMaxException
	{
		if(canalExistant(nom) != -1) {
			throw new CanalExistantException();
		}
		else if(nbCanaux >= CANAUX_MAX) {
			throw new NbCanauxMaxException();
		}
		
		int i = premierVide(listeCanaux);
		listeCanaux.get(i).initialiser(nom, sujet);
		nbCanaux++;
		logServeur.logMessage("Nouveau canal créé s'appellant "+nom+" et ayant pour sujet "+sujet);
	}
	
	public void deconnexion(int num_gc)
	{
		logCoDeco.logMessage("Déconnexion de "+listeGestionnaire.get(num_gc).getClient().getLogin());
		listeGestionnaire.get(num_gc).vider();
		nbGC--;
	}
	
	/**
	 * ejecterUtilisateur
	 * 		Éjecte un client d'un canal
	 * @param <I>login</I>
	 * 		Nom du client
	 * @param <I>nom_canal</I>
	 * 		Nom du canal
	 * @see Canal
	 * @see GestionnaireConnexion
	 * @exception CanalInexistantException
	 * @exception LoginIntrouvableException
	 * @exception NonConnecteException
	 * @throws IOException 
	 */
	public void ejecterUtilisateur(String login, String nom_canal) throws CanalInexistantException, LoginIntrouvableException, NonConnecteException, IOException
	{
		int place = chercherUtilisateur(login);
		if(place != -1)
		{
			int position = canalExistant(nom_canal);
			if(position != -1)
			{
				listeCanaux.get(position).notifier(Evenement.EJECTE, login, "");
				listeCanaux.get(position).enleverGC(login);
				listeGestionnaire.get(place).enleverCanal(nom_canal);
				logCoDeco.logMessage(login+" a été éjecté du canal "+nom_canal);
			}
			else
				throw new CanalInexistantException();
		}
		else
			throw new LoginIntrouvableException(login+" n'est pas connecté");
	}
	
	public static String getIp()
	{
		String s="";
		if(isConnecteInternet())
		{
			URL u=null;
			InputStream i=null;
			try {
				u = new URL("http://mon-ip.com/");
				i = u.openStream();
				BufferedReader b=new BufferedReader (new InputStreamReader(i));
		        s=b.readLine();
		        while(s!=null)
		        {
		        	if(s.contains("Votre adresse IP est"))
		        	{
		        		s = s.substring(65, 77);
		        		break;
		        	}
		        	s=b.readLine();
		        } 
		        b.close();
	        } catch (MalformedURLException e) {
	        	logServeur.logMessage("URL mal formée");
				logServeur.logException("Serveur", "getIp", e);
	        } catch (IOException e) {
				logServeur.logMessage("Problème d'entrée sortie");
				logServeur.logException("Serveur", "getIp", e);
			}
		}
		else
		{
			Enumeration<NetworkInterface> interfaces = null;
			try {
				interfaces = NetworkInterface.getNetworkInterfaces();
				int i =0;
				while (interfaces.hasMoreElements()) {
				     NetworkInterface currentInterface = interfaces.nextElement( );
				     
				     Enumeration<InetAddress> addresses = currentInterface.getInetAddresses();
				     
				     while (addresses.hasMoreElements( )) {
				    	 i++;
				    	 InetAddress currentAddress = addresses.nextElement( );
				    	 //Retient la troisième adresse rencontrée
				    	 if(i == 3)
				    	 {
				    		 s = currentAddress.getHostAddress();
				    	 }
				     }
				}
			} catch (SocketException e) {
				logServeur.logMessage("Problème d'entrée sortie");
				logServeur.logException("Serveur", "getIp", e);
			}
		}
		return s;
	}
	
	/**
	 * getListeCanaux
	 * 		Retourne la liste des canaux
	 * @return listeCanaux
	 * 		Liste des canaux
	 */
	public ArrayList<Canal> getListeCanaux()
	{
		return listeCanaux;
	}
	
	/**
	 * informationMembre
	 * 		Retourne les informations du client.
	 * 		Retourne son nom suivi des canaux où l'utilisateur est
	 * @param <I>login</I>
	 * 		Nom du membre
	 * @exception LoginIntrouvableException
	 * @see infoCanaux
	 */
	public String informationMembre(String login) throws LoginIntrouvableException
	{
		int i = chercherUtilisateur(login);
		if(i != -1) //On peut faire un appel à la méthode du GestionnaireConnexion qui retourne directement l'information
			return login+'\r'+listeGestionnaire.get(i).infoCanaux();
		else
		{
			throw new LoginIntrouvableException(login+" n'est pas connecté");
		}
	}
	
	/**
	 * initialiser
	 * 		Initialise le serveur 
	 * @see nbCanaux
	 * @see nbGC
	 * @see lance
	 * @see conn
	 * @see listeCanaux
	 * @see listeGestionnaire
	 */
	public void initialiser() throws IOException
	{
		socket.setReuseAddress(true);
		nbGC = 0;
		nbCanaux = 0;
		listeGestionnaire = new ArrayList<GestionnaireConnexion>(CONNEXION_MAX);
		listeCanaux = new ArrayList<Canal>(CANAUX_MAX);
		conn = null;
		lance = false;     
		
		for(int i=0;i<CONNEXION_MAX;i++)
		{
			listeGestionnaire.add(new GestionnaireConnexion());
		}
		for(int i=0;i<CANAUX_MAX;i++)
		{
			listeCanaux.add(new Canal());
		}
	}
	
	/**
	 * isConnecteInternet
	 * 		Vérifie la connexion internet
	 * @return boolean
	 * 		Vrai ou faux selon la connexion internet
	 */
	public static boolean isConnecteInternet()
	{
		try
        {
            URL url = new URL("http://www.google.com");
            HttpURLConnection urlConnect = (HttpURLConnection)url.openConnection();
            Object objData = urlConnect.getContent();
            objData.toString();
        }
        catch (MalformedURLException e)
        {
        	logServeur.logMessage("URL mal formée");
			logServeur.logException("Serveur", "isConnecteInternet", e);
			return false;
        }
        catch (IOException e)
        {	
    		logServeur.logMessage("Non connecté à internet");
			logServeur.logException("Serveur", "isConnecteInternet", e);
			return false;
        }
		return true;
	}
	
	/**
	 * lancer
	 * 		Lance l'écoute du serveur
	 * 		Tant que le serveur est activé, il attends une nouvelle connexion. 
	 * 		Si le nombre maximum est atteint, la connexion n'est pas ajoutée à la liste
	 * 		Sinon, l'ajoute à la liste
	 * @see ajouterGC
	 */
	public void lancer() throws ClassNotFoundException, RuntimeException
	{
		lance = true;
		logServeur.logMessage("Lancement du serveur");
		try
		{
			connexion();
		}
		catch (ClassNotFoundException e)
		{
			lance = false;
			throw e;
		}
		
        while(lance)
        {
            Socket clientSocket = null;
            try
            {
                clientSocket = socket.accept();
                configuration(this.nbGC,this.nbCanaux);
                logCoDeco.logMessage("Connexion de "+clientSocket.getInetAddress().toString().substring(1));

            }catch(IOException e){
            	if(lance == true)
            	{
            		logServeur.logMessage("Connexion echoue sur le port: 8888");
            		logServeur.logException("Serveur", "lancer", e);
            	}
            }
            if(lance && clientSocket != null)
            {
	            if (nbGC == CONNEXION_MAX)
	            {
	                GestionnaireConnexion gc = new GestionnaireConnexion();
	                gc.initialisationGestionnaire(clientSocket, this, 0);
	                Thread t = new Thread(gc);
	                t.start();
	                if (t.isAlive()){
	                	logCoDeco.logMessage("Déconnexion de "+gc.getIp()+" à cause d'un trop grand nombre de connectés");
	                	gc.stopper(MSG_CONNEXION_MAX);
	                }
	            }
	            else
	            {
	                ajouterGC(clientSocket);
	            }
            }
        }
	}
	
	
	public String listerCanaux(String nomCanal) throws CanalInexistantException
	{
		StringBuffer res = new StringBuffer();
		boolean trouve = false;
		int i = 0,j,k;
		
		if(!nomCanal.equals("")) 
		{
			for(;i<listeCanaux.size();i++)
			{
				if(!listeCanaux.get(i).estVide())
				{
					if(listeCanaux.get(i).getNom().equals(nomCanal))
					{
						trouve = true;
						break;
					}
				}
			}
			
			if(!trouve)
				throw new CanalInexistantException();
			res.append(listeCanaux.get(i).getSignature());
		}
		else
		{
			k=0;
			for(j=0;j<listeCanaux.size();j++)
			{
				if(!listeCanaux.get(j).estVide())
				{
					res.append(listeCanaux.get(j).getSignature());
					if(k!=nbCanaux-1)
						res.append('\r');
					k++;
				}
			}
		}
			
			
		
		return res.toString();
	}
	
	/**
	 * listerMembres
	 * 		Liste les utilisateurs d'un canal
	 * @param <I>nom_canal</I>
	 * 		Nom du canal
	 * @return canal.listerMembre()
	 * 		
	 */
	public String listerMembres(String nom_canal)
	{
		Canal canal = listeCanaux.get(canalExistant(nom_canal));
		return canal.listerMembre();
	}
	
	/**
	 * listerServeur
	 * 		Liste les utilisateurs du coté serveur
	 * @return <I>listeServeur</I>
	 * 		La liste en chaine des utilisateurs du serveur
	 */
	public String listerServeur()
	{
		StringBuffer res = new StringBuffer();
		int k = 0, i;
		boolean loginPresent = false;
		for(i=0;i<listeGestionnaire.size();i++)
		{	
			if(!listeGestionnaire.get(i).estVide())
			{
				if(listeGestionnaire.get(i).getClient().getLogin() != null)
				{
					loginPresent = true;
					if(k!=nbGC && loginPresent && k!=0)
							res.append('\r');
					res.append(listeGestionnaire.get(i).getClient().getLogin()+" "+listeGestionnaire.get(i).getIp());
				}
				k++;
			}
		}
		return res.toString();
	}
	
	private String md5(String key) throws NoSuchAlgorithmException
	{
		byte[] uniqueKey = key.getBytes() ;
		byte[] hash = MessageDigest.getInstance("MD5").digest(uniqueKey);
		StringBuffer hashString = new StringBuffer();
		for ( int i = 0; i < hash.length; ++i ) {
			String hex = Integer.toHexString(hash[i]);
			if ( hex.length() == 1 ) {
				hashString.append('0');
				hashString.append(hex.charAt(hex.length() - 1));
			} else {
				hashString.append(hex.substring(hex.length() - 2));
			}
		}
		return hashString.toString();
	}
	
	/**
	 * premierVide
	 * 		Retourne le premier emplacement vide de la liste
	 * @param <I>liste</I>
	 * 		La liste d'un certain type
	 * @return <I>res</I>
	 * 		Le premier emplacement vide de la liste ou -1
	 */
	private int premierVide(ArrayList<? extends Vide> liste)
	{
		int res=-1;
		for(int i=0;i<liste.size();i++)
		{
			if(liste.get(i).estVide())
			{
				res = i;
				break;
			}
		}
		return res;
	}
	
	/**
	 * relancerServeur
	 * 		Relance les parametres du serveur
	 * @param <I>message</I>
	 * 		Raison du relancement
	 * @throws IOException 
	 */
	public void relancerServeur(String message) throws IOException, RuntimeException
	{
		for(int i=0;i<listeGestionnaire.size();i++)
		{
			if(!listeGestionnaire.get(i).estVide())
			{
				listeGestionnaire.get(i).setLance(false);
				listeGestionnaire.get(i).stopper(message);
			}
		}
		for(int i=0;i<listeCanaux.size();i++)
		{
			if(!listeCanaux.get(i).estVide())
			{
				listeCanaux.get(i).vider();
			}
		}
		logServeur.logMessage("Relancement du serveur");
		initialiser();
		try {
			lancer();
		} catch (ClassNotFoundException e) {
			logServeur.logException("Serveur", "relancerServeur", e);
			throw new RuntimeException();
		}
	}
	
	public String requeteMOTD()
	{
		configuration(this.nbGC,this.nbCanaux);
		
		return MOTD;
	}
	
	/**
	 * stopperServeur
	 * 		Arrêt du serveur
	 * @param <I>message</I>
	 * 		Raison de l'arrêt
	 * @throws IOException 
	 */
	public void stopperServeur(String message) throws IOException
	{
		for(int i=0;i<listeGestionnaire.size();i++)
		{
			if(!listeGestionnaire.get(i).estVide())
			{
				listeGestionnaire.get(i).setLance(false);
				listeGestionnaire.get(i).stopper(message);
			}
		}
		
		for(int i=0;i<listeCanaux.size();i++)
		{
			if(!listeCanaux.get(i).estVide())
			{
				listeCanaux.get(i).vider();
			}
		}
		
		nbGC=0;
		nbCanaux=0;
		listeCanaux = null;
		listeGestionnaire = null;
		lance = false;
		try {
			conn.close();
		} catch (SQLException e) {
			logServeur.logException("Serveur", "stopperServeur", e);
		}
		finally{
			this.socket.close();
			logServeur.logMessage("Arrêt du serveur");
			logCanaux.fermer();
			logCoDeco.fermer();
			logServeur.fermer();
		}
	}
	
	/**
	 * supprimerCanal
	 * 		Supprime un canal
	 * @param <I>nom</I>
	 * 		Nom du canal
	 * @see GestionnaireConnexion
	 */
	public void supprimerCanal(String nom) throws CanalInexistantException
	{
		int position = canalExistant(nom);
		if(position != -1)
		{
			try {
				listeCanaux.get(position).notifier(Evenement.SUPPRIME, null, null);
			} catch (IOException e) {
				logServeur.logMessage("Erreur d'entrée sortie");
				logServeur.logException("Serveur", "supprimerCanal", e);
			}
			listeCanaux.get(position).vider();
			nbCanaux--;
			logCanaux.logMessage("Le canal "+nom+" a été supprimé");
		}
		else
		{
			throw new CanalInexistantException();
		}
	}
	
	public void verifierLoginMdp(String login, String mdp, Utilisateur client) throws SQLException, IdentifierException, NoSuchAlgorithmException
	{
		ResultSet result;
		PreparedStatement state;
		
		//Vérifie si le login n'est pas déjà utilisé
		boolean dejaConnecte = false;
		for(int i=0;i<listeGestionnaire.size();i++)
		{
			if(login.equals(listeGestionnaire.get(i).getClient().getLogin()))
			{
				dejaConnecte = true;
			}
		}
		//Vérifie si le login existe dans la bdd
		if(!dejaConnecte)
		{
			state = conn.prepareStatement("SELECT * FROM utilisateurs WHERE identifiant = ? AND active = '1'");
			state.setString(1, login);
			result = state.executeQuery();
			if(result.next())
			{
				//Si le mdp renseigné est le bon
				if(result.getString("mdp").equals(md5(mdp)))
				{
					logCoDeco.logMessage("Identification "+login+" reussie");
					client.setLogin(login);
					client.setAdministrateur(result.getInt("droits") == 0);
					result.close();
					state.close();
				}
				else
				{
					result.close();
					state.close();
					throw new IdentifierException();
				}
			}
			else
			{
				result.close();
				state.close();
				throw new IdentifierException();
			}	
		}
		else
		{
			throw new IdentifierException();
		}				
	}

}
