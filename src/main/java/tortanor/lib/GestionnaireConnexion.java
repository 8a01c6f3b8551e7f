/*
 * Serves one client socket of a chat server. The thread running run() reads CRLF-ended lines and
 * splits each with analyseMessage into a command and its arguments. It then dispatches to one
 * handler per command; each handler checks the session states in etats (and the admin flag where
 * required), calls the Serveur, and writes a reply through envoyer. Channel events reach the
 * client through notifier, and direct-connection requests are relayed between two handlers that
 * read and edit each other's listeNomAccepte. initialisationGestionnaire must run before run(),
 * since it sets the socket, server and streams; vider closes and resets them, after which estVide
 * is true and the object can be initialised again.
 */
package tortanor.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Vide supplies estVide and vider, which here mean "no socket held" and "close everything and
 * reset the fields"; Runnable lets the read loop in run() go on its own thread.
 */
public class GestionnaireConnexion implements Vide, Runnable {

    /**
     * Separates a reply's header from its body in multi-line replies such as +OK_MEMBRE and
     * +OK_LISTER; the whole reply still ends with the single CRLF added by envoyer.
     */
    public static final char        CR          = '\r';
    /**
     * Appended by envoyer to every outgoing message, so each message goes out as one
     * CRLF-terminated line.
     */
    private static final String     CRLF        = "\r\n";
    private static final char       LF          = '\n';

    /**
     * The connected user. serveur.verifierLoginMdp receives it during IDENTIFIER, handlers read
     * its login and admin flag, and vider empties it. It is final, so the same object is reused
     * across connections.
     */
    private final Utilisateur				client;
    private BufferedReader					entree;
    /**
     * Session states. non_authentifie is set at initialisation and replaced by authentifie when
     * IDENTIFIER succeeds. connexion_canal is held while at least one channel is joined.
     * connexion_directe is added when a direct connection is accepted or refused.
     */
    private final Set<Etat>				    etats;
    /**
     * Loop flag for run(). QUITTER, setLance and vider set it to false; the loop only notices
     * between two lines read.
     */
    private boolean                         lance;
    /**
     * Channels joined by this user, keyed by channel name. Every write to it is followed by
     * matching calls on the Canal itself (ajouterGC, enleverGC).
     */
    private final HashMap<String, Canal>	listeCanaux;
    /**
     * Logins with which a direct connection was requested or accepted. Other handlers read and
     * change it directly (gc.listeNomAccepte), so both ends of a link share this bookkeeping.
     */
    private final ArrayList<String>         listeNomAccepte;
    /**
     * Logins whose direct-connection request this user refused; an entry is dropped when a new
     * request or acceptance concerns the same login.
     */
    private final ArrayList<String>         listeNomRefuse;
    /**
     * Slot number given by the server at initialisation and passed back to serveur.deconnexion by
     * quitter; vider resets it to 0.
     */
    private int								numeroGC;
    private Serveur							serveur;
    private Socket							socket;
    /**
     * Also used as the lock in envoyer, so lines written from other threads (channel
     * notifications) do not interleave with replies.
     */
    private BufferedWriter					sortie;

    /**
     * Constructeur d'un gestionnaire de connexion
     */
    public GestionnaireConnexion() {
        super();
        // Only the collections and the user object are built here; socket, server and streams stay
        // null until initialisationGestionnaire, so a fresh handler reports estVide true.
        etats = new HashSet<>();
        lance = true;
        client = new Utilisateur();
        listeCanaux = new HashMap<>();
        listeNomAccepte = new ArrayList<>();
        listeNomRefuse = new ArrayList<>();
    }

    /**
     * Analyse un message en ayant compte les parties entre guillemets comme une seule chaîne
     *
     * @param message
     * @return Une Liste de chaîne de caractères
     * @throws CommandeIncorrecteException
     */
    private synchronized List<String> analyseMessage(String message) throws CommandeIncorrecteException, IOException {
        //protection de la liste
        List<String> res = Collections.synchronizedList(new ArrayList<String>());
        // Holds the token being built; it is emptied after each token so the same buffer serves
        // the whole line.
        StringBuffer tmp = new StringBuffer();
        boolean entreGuillemets = false;
        int i = 0;
        int nbGuillemets = 0;

        // readLine returns null at end of stream; turning that into an IOException makes run()
        // treat a closed input like a dropped connection.
        if (message == null)
            throw new IOException();
        //comptage des guillemets
        while (i < message.length()) {
            // First pass only counts quote characters, so an unbalanced line is rejected before
            // any token is produced.
            if (message.charAt(i) == '"')
                ++nbGuillemets;
            ++i;
        }
        // An odd count means an unclosed quoted argument, e.g. MESSAGE general "salut has one
        // quote and gives -ERR_SYNTAXE.
        if (nbGuillemets % 2 != 0) {
            throw new CommandeIncorrecteException();
        }
        i = 0;
        //parsage
        while (i < message.length()) {
            if (message.charAt(i) == '"') {
                // Each quote flips the mode and is skipped, so quote characters never appear in
                // tokens.
                entreGuillemets = !entreGuillemets;
                ++i;
            }
            // Quoted branch copies up to the closing quote and always adds the token, so "" yields
            // an empty argument rather than nothing.
            if (entreGuillemets) {
                while ((i < message.length()) && (message.charAt(i) != '"')) {
                    tmp.append(message.charAt(i));
                    ++i;
                }
                res.add(tmp.toString());
                tmp.delete(0, tmp.length());
            } else {
                // Leading spaces are skipped; if this lands on a quote, the inner loop below
                // copies nothing and the next pass of the outer loop handles the quote.
                while ((i < message.length()) && (message.charAt(i) == ' '))//les espaces sont ignorés en dehors des "
                    ++i;
                // A token also ends at a quote, so abc"de f" yields abc and then de f as two
                // tokens.
                while ((i < message.length()) && ((message.charAt(i) != ' ') && (message.charAt(i) != '"'))) {
                    tmp.append(message.charAt(i));
                    ++i;
                }
                // Prevents a trailing space or a space before a quote from producing an empty
                // token.
                if (!tmp.toString().equals(""))//on ignore les chaines vide
                    res.add(tmp.toString());
                tmp.delete(0, tmp.length());
            }

        }
        // A blank or all-space line gives no tokens and is reported as a syntax error, so run()
        // never receives an empty list from here.
        if (res.size() == 0)
            throw new CommandeIncorrecteException();
        return res;
    }

    /**
     * Traite la commande <CNL_CHANGERSUJET> envoyée par le client
     *
     * @param nom le nom du canal dont on veut changer le sujet
     * @param sujet le sujet qu'on veut mettre au canal
     * @throws IOException
     */
    private synchronized void cnl_changerSujet(String nom, String sujet) throws IOException {
        String reponse = "";

        // Checks run in order: session state, then admin flag, then the server call; the first
        // failing check decides the single reply.
        if (etats.contains(Etat.authentifie)) {
            if (client.estAdministrateur()) {
                try {
                    serveur.changerSujetCanal(nom, sujet);
                    // The subject is echoed back in quotes so the client can parse it as one
                    // token, e.g. +OK_CNL_CHANGERSUJET general "nouveau sujet".
                    reponse = "+OK_CNL_CHANGERSUJET " + nom + " \"" + sujet + "\"";
                } catch (CanalInexistantException e) {
                    reponse = "-ERR_CANALINTROUVABLE " + nom;
                }
            } else
                reponse = "-ERR_NONADMINISTRATEUR";
        } else
            reponse = "-ERR_ETAT";
        envoyer(reponse);
    }

    /**
     * Traite la commande <CNL_CREER> envoyée par le client
     *
     * @param nom le nom du canal qu'on veut créer
     * @param sujet le sujet du canal
     * @throws IOException
     */
    private synchronized void cnl_creer(String nom, String sujet) throws IOException {
        String reponse = "";
        // Records the channel-limit failure; the reply is set after the try so this case overrides
        // the empty reply left by the catch.
        boolean nbCanauxMax = false;

        if (etats.contains(Etat.authentifie)) {
            if (client.estAdministrateur()) {
                try {
                    serveur.creerCanal(nom, sujet);
                    // Same quoted-subject format as the subject-change reply, e.g. +OK_CNL_CREER
                    // general "discussion".
                    reponse = "+OK_CNL_CREER " + nom + " \"" + sujet + "\"";
                } catch (CanalExistantException e) {
                    reponse = "-ERR_CANALEXISTANT";
                } catch (NbCanauxMaxException e1) {
                    nbCanauxMax = true;
                }
            } else
                reponse = "-ERR_NONADMINISTRATEUR";
        } else
            reponse = "-ERR_ETAT";

        if (nbCanauxMax)
            reponse = "-ERR_NBCANAUXMAX";
        envoyer(reponse);
    }

    /**
     * Traite la commande <CNL_SUPPRIMER> envoyée par le client
     *
     * @param nom le nom du canal qu'on veut supprimer
     * @throws IOException
     */
    private synchronized void cnl_supprimer(String nom) throws IOException {
        String reponse = "";

        if (etats.contains(Etat.authentifie)) {
            if (client.estAdministrateur()) {
                try {
                    serveur.supprimerCanal(nom);
                    reponse = "+OK_CNL_SUPPRIMER";
                } catch (CanalInexistantException e) {
                    reponse = "-ERR_CANALINTROUVABLE";
                }
                // The channel name is appended to both the success and the not-found reply, e.g.
                // -ERR_CANALINTROUVABLE general.
                reponse += " " + nom;
            } else
                reponse = "-ERR_NONADMINISTRATEUR";
        } else
            reponse = "-ERR_ETAT";

        envoyer(reponse);
    }

    /**
     * connexion directe à un autre client
     *
     * @param login
     * @throws IOException
     */
    public synchronized void connexionDirecte(String login, String ip) throws IOException{
        String reponse = "";

        // Requester side of a direct connection: the request is relayed to the target's handler as
        // CONNEXIONDIRECTE <own login> <ip>, and the target is recorded in listeNomAccepte.
        if (etats.contains(Etat.authentifie))
            try {
                // A target already in listeNomAccepte means a request is pending or a link exists,
                // so nothing is relayed again.
                if (!listeNomAccepte.contains(login)) {
                    // A fresh request clears an earlier refusal of that login, so the two lists do
                    // not both hold it.
                    if (listeNomRefuse.contains(login))
                        listeNomRefuse.remove(login);
                    GestionnaireConnexion gc = serveur.connexion_directe(login);
                    gc.envoyer("CONNEXIONDIRECTE " + client.getLogin() + " " + ip);
                    // The entry is added only after the relay succeeds; an unknown login leaves
                    // the list unchanged.
                    listeNomAccepte.add(login);
                }
            } catch (LoginIntrouvableException e) {
                reponse = "-ERR_LOGININTROUVABLE " + login;
            } else
            reponse = "-ERR_ETAT";

        // On success reponse is still empty, so the requester receives an empty line; errors carry
        // the login.
        envoyer(reponse);
    }

    /**
     * renvoie une reponse pour une connexion directe positive
     * @param login
     * @param ip
     * @param port_connexion
     * @throws IOException
     */
    public synchronized void connexionDirecteAccepte(String login, String ip, String port_connexion) throws IOException{
        String reponse = "";

        // Target side accepting: login is the requester. The acceptance is forwarded only if the
        // requester's handler still lists this user in its listeNomAccepte, i.e. it really asked.
        if (etats.contains(Etat.authentifie))
            try {
                if (!listeNomAccepte.contains(login)) {
                    GestionnaireConnexion gc = serveur.connexion_directe_accepte(login);
                    if (gc.listeNomAccepte.contains(client.getLogin())) {
                        if (listeNomRefuse.contains(login))
                            listeNomRefuse.remove(login);
                        listeNomAccepte.add(login);
                        // Marks this session as having a direct link, which makes quitter clean up
                        // the peers' lists on exit.
                        etats.add(Etat.connexion_directe);
                        // The requester receives the address and port the target supplied, as
                        // +OK_CONNEXIONDIRECTE <ip> <port>.
                        gc.envoyer("+OK_CONNEXIONDIRECTE " + ip + " " + port_connexion);
                    }
                }
            } catch (LoginIntrouvableException e) {
                reponse = "-ERR_LOGININTROUVABLE " + login;
            } else
            reponse = "-ERR_ETAT";

        envoyer(reponse);
    }


    /**
     * renvoie une reponse negative à une demande de connexion directe
     * @param login
     * @throws IOException
     */
    public synchronized void connexionDirecteRefuse(String login) throws IOException{
        String reponse = "";

        // Target side refusing: the refusal is recorded once per login, and a repeated refusal of
        // the same login sends nothing to the requester.
        if (etats.contains(Etat.authentifie))
            try {
                if (!listeNomRefuse.contains(login)) {
                    listeNomRefuse.add(login);
                    etats.add(Etat.connexion_directe);
                    GestionnaireConnexion gc = serveur.connexion_directe_refuse(login);
                    // Tells the requester who refused.
                    gc.envoyer("+KO_CONNEXIONDIRECTE " + client.getLogin());
                    // Removes this user from the requester's list so the requester can send a new
                    // request later.
                    gc.enleverNom(client.getLogin());
                }
            } catch (LoginIntrouvableException e) {
                reponse = "-ERR_LOGININTROUVABLE " + login;
            } else
            reponse = "-ERR_ETAT";

        envoyer(reponse);
    }

    /**
     * enleve un canal de la liste des canaux rejoints par ce gestionnaire
     *
     * @param nom_canal
     */
    public void enleverCanal(String nom_canal){
        // Only the local map changes; the Canal's own membership is handled by the caller.
        listeCanaux.remove(nom_canal);
    }

    /**
     * enleve un nom de la liste des utilisateurs avec qui on a une connexion directe
     *
     * @param login
     */
    public void enleverNom(String login){
        // Used by the peer's handler in connexionDirecteRefuse to drop a pending request from this
        // handler's list.
        listeNomAccepte.remove(login);
    }

    /**
     * Envoie une commande au client
     *
     * @param message
     * @throws IOException
     */
    public void envoyer(String message) throws IOException {
        // Locks on the writer rather than on this, so notifier, which is not synchronized, can
        // send from other threads without interleaving partial lines. The flush sends each message
        // immediately.
        synchronized (sortie) {
            sortie.write(message + CRLF);
            sortie.flush();
        }
    }

    /**
     * Teste si l'objet est vide
     *
     * @return true s'il est vide
     * @see tortanor.lib.Vide#estVide()
     */
    @Override
    public synchronized boolean estVide() {
        // A handler is empty exactly when it holds no socket: before initialisationGestionnaire
        // and after vider.
        if (socket == null)
            return true;
        return false;
    }

    /**
     * Retourne le client en train d'être traité par le gestionnaire
     *
     * @return
     */
    public Utilisateur getClient() {
        return client;
    }

    public String getIp(){
        return socket.getInetAddress().toString().substring(1);
    }

    /**
     * Traite la commande <IDENTIFIER> envoyée par le client
     *
     * @param login
     * @param mdp
     * @throws IOException
     */
    private synchronized void identifier(String login, String mdp) throws IOException {
        String reponse = "";

        // Only allowed before authentication; a second IDENTIFIER on an authenticated session gets
        // -ERR_ETAT.
        if (etats.contains(Etat.non_authentifie))
            try {
                // Throws on bad credentials or a database or hashing problem; any exception skips
                // the state change, so the session stays non_authentifie and can retry.
                serveur.verifierLoginMdp(login, mdp, client);

                // Swaps the states so every other handler's authentifie check now passes.
                etats.remove(Etat.non_authentifie);
                etats.add(Etat.authentifie);
                // The reply tells the client its role, e.g. +OK_IDENTIFIER alice admin or
                // +OK_IDENTIFIER bob nonadmin.
                reponse = "+OK_IDENTIFIER " + login + " " + ((client.estAdministrateur()) ? "admin" : "nonadmin");
            } catch (SQLException e) {
                Serveur.logServeur.logMessage("Erreur avec la base de donnée");
                Serveur.logServeur.logException("GestionnaireConnexion", "identifier", e);
                // Server-side failures are logged in full but reported to the client only as
                // -ERR_INTERNE.
                reponse = "-ERR_INTERNE";
            } catch (IdentifierException e) {
                // A wrong login or password is logged in the connection log, not the server log.
                reponse = "-ERR_ECHECIDENT";
                Serveur.logCoDeco.logMessage(login + " n'a pas pu se connecté");
            } catch (NoSuchAlgorithmException e) {
                Serveur.logServeur.logMessage("Algorithme non trouvé");
                Serveur.logServeur.logException("GestionnaireConnexion", "identifier", e);
                reponse = "-ERR_INTERNE";
            }
        else
            reponse = "-ERR_ETAT";

        envoyer(reponse);
    }

    /**
     * retourne les noms des canaux rejoints par ce gestionnaire
     *
     * @return liste des canaux
     */
    public String infoCanaux() {
        StringBuffer res = new StringBuffer();
        int i = 0;
        // Joins the names of joined channels with single spaces, e.g. three channels give "a b c"
        // and none gives "".
        for (Map.Entry<String, Canal> entry : listeCanaux.entrySet()){
            Canal valeur = entry.getValue();
            res.append(valeur.getNom());
            // i counts entries already written; no space follows the last one (when i equals
            // size-1), so there is no trailing space.
            if ((listeCanaux.size()-1) != i++)
                res.append(" ");
        }
        return res.toString();
    }

    /**
     * Traite la commande <INFOMEMBRE> envoyée par le client
     *
     * @param login
     * @throws IOException
     */
    private synchronized void infoMembre(String login) throws IOException {
        String reponse = "";

        if (etats.contains(Etat.authentifie))
            try {
                // The member information from the server is appended as is after the header.
                reponse = "+OK_INFOMEMBRE " + serveur.informationMembre(login);
            } catch (LoginIntrouvableException e) {
                reponse = "-ERR_LOGININTROUVABLE " + login;
            } else
            reponse = "-ERR_ETAT";

        envoyer(reponse);
    }

    /**
     * Initialise un gestionnaire de connexion
     *
     * @param socket
     * @param serveur
     * @param numeroGC
     */
    public synchronized void initialisationGestionnaire(Socket socket, Serveur serveur, int numeroGC) {
        this.socket = socket;
        this.serveur = serveur;
        this.numeroGC = numeroGC;
        // Reset to true because vider leaves it false and the object may be reused for a new
        // connection.
        lance = true;

        try {
            // The session starts unauthenticated, so IDENTIFIER is the only accepted command that
            // changes state.
            etats.add(Etat.non_authentifie);
            // Both streams use UTF-8, so accented text in messages and subjects passes unchanged.
            // If this throws, the failure is only logged and the streams stay as they were.
            sortie = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream(), "UTF-8"));
            entree = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "UTF-8"));
        } catch (UnknownHostException e) {
            Serveur.logServeur.logMessage("Hote inconnu");
            Serveur.logServeur.logException("GestionnaireConnexion", "initialisationGestionnaire", e);
        } catch (IOException e) {
            Serveur.logServeur.logMessage("Erreur E/S lors de la mise en service du socket");
            Serveur.logServeur.logException("GestionnaireConnexion", "initialisationGestionnaire", e);
        } catch (NullPointerException e) {
            Serveur.logServeur.logMessage("Ajout non authorise d'un etat");
            Serveur.logServeur.logException("GestionnaireConnexion", "initialisationGestionnaire", e);
        } catch (ClassCastException e) {
            Serveur.logServeur.logMessage("Ajout d'un etat qui existe deja");
            Serveur.logServeur.logException("GestionnaireConnexion", "initialisationGestionnaire", e);
        }
    }

    /**
     * Traite la commande <LISTER> envoyée par le client
     *
     * @param nomCanal
     * @throws IOException
     */
    public synchronized void lister(String nomCanal) throws IOException {
        String reponse = "";

        if (etats.contains(Etat.authentifie))
            try {
                // The listing follows the header after a CR; an empty nomCanal (LISTER with no
                // argument) is passed to the server as "".
                reponse = "+OK_LISTER\r" + serveur.listerCanaux(nomCanal);
            } catch (CanalInexistantException e) {
                reponse = "-ERR_CANALINTROUVABLE " + nomCanal;
            } else
            reponse = "-ERR_ETAT";

        envoyer(reponse);
    }

    /**
     * Traite la commande <MEMBRE> envoyée par le client
     *
     * @param nom_canal
     * @throws IOException
     */
    public synchronized void membre(String nom_canal) throws IOException {
        String reponse = "";

        if (etats.contains(Etat.authentifie)) {
            // canalExistant returns -1 for an unknown channel; the position itself is not used
            // here.
            int position = serveur.canalExistant(nom_canal);
            if (position != -1)
                reponse = "+OK_MEMBRE " + nom_canal + CR + serveur.listerMembres(nom_canal);
            else
                reponse = "-ERR_CANALINTROUVABLE " + nom_canal;
        } else
            reponse = "-ERR_ETAT";

        envoyer(reponse);
    }

    /**
     * Traite la commande <MESSAGE> envoyée par le client
     *
     * @param nom_canal
     * @param message
     * @throws IOException
     */
    private synchronized void message(String nom_canal, String message) throws IOException {
        String reponse = "";

        // Needs both states: a user who has joined no channel is refused with -ERR_ETAT before the
        // channel is even looked up.
        if (etats.contains(Etat.authentifie) && (etats.contains(Etat.connexion_canal))) {
            if (serveur.canalExistant(nom_canal) != -1) {
                if (listeCanaux.containsKey(nom_canal)) {
                    // The message goes out through the Canal to its members as a PARLE event
                    // carrying this user's login.
                    listeCanaux.get(nom_canal).notifier(Evenement.PARLE, client.getLogin(), message);
                    reponse = "+OK_MESSAGE";
                } else
                    reponse = "-ERR_NONCONNECTE";
            } else {
                reponse = "-ERR_CANALINTROUVABLE";
            }
            // Every non-state reply ends with the channel name, e.g. +OK_MESSAGE general or
            // -ERR_NONCONNECTE general.
            reponse += " " + nom_canal;
        } else
            reponse = "-ERR_ETAT";
        envoyer(reponse);
    }

    /**
     * Traite la commande <MOTD> envoyée par le client
     *
     * @throws IOException
     */
    private synchronized void motd() throws IOException {
        String reponse = serveur.requeteMOTD();
        // An empty text from the server is reported as an internal error; otherwise the text is
        // sent in quotes as one token.
        if (reponse.compareTo("") == 0) {
            reponse = "-ERR_INTERNE"; // peut etre pas le message d'erreur à envoyer
        } else {
            reponse = "+OK_MOTD \"" + reponse + "\"";
        }
        envoyer(reponse);
    }

    /**
     * notifie un utilisateur de ce qui se passe dans le canal
     *
     * @param nom_canal
     * @param evenement
     * @param login
     * @param message
     * @throws IOException
     */
    public void notifier(String nom_canal, Evenement evenement, String login, String message) throws IOException {
        // Builds one NOTIFIER line: the channel, the event's toString, then arguments that depend
        // on the event kind.
        String res = "NOTIFIER " + nom_canal + " " + evenement.toString();

        // EJECTE, PARTI, REJOINT and BANNI add the login; PARLE adds the login and the quoted
        // message; SUJETCHANGE adds only the quoted new subject. Any other event sends just the
        // channel and the event.
        switch (evenement) {
            case EJECTE:
            case PARTI:
            case REJOINT:
                res += " " + login;
                break;
            case PARLE:
                res += " " + login + " \"" + message + "\"";
                break;
            case SUJETCHANGE:
                res += " \"" + message + "\"";
                break;
            // Last case before default, so falling through adds nothing more.
            case BANNI:
                res += " "+login;
            default:
        }

        envoyer(res);

    }

    /**
     * Traite la commande <QUITTER> envoyée par le client
     *
     * @param msg
     */
    public synchronized void quitter(String msg) {
        // Leaving a channel removes this user from it, then broadcasts the goodbye text as a PARLE
        // event and a PARTI event. Errors are logged per channel so one failure does not stop the
        // loop, and nothing is sent to this client.
        if (etats.contains(Etat.connexion_canal)) {
            for (Map.Entry<String, Canal> entry : listeCanaux.entrySet()){
                Canal valeur = entry.getValue();
                try {
                    valeur.enleverGC(client.getLogin());
                    valeur.notifier(Evenement.PARLE, client.getLogin(), msg);
                    valeur.notifier(Evenement.PARTI, client.getLogin(), "");
                } catch (NonConnecteException e) {
                    Serveur.logCoDeco.logMessage(client.getLogin() + " n'est pas connecté au canal");
                    Serveur.logCoDeco.logException("GestionnaireException", "quitter", e);
                } catch (IOException e) {
                    Serveur.logServeur.logMessage("Erreur d'entrée sortie");
                    Serveur.logServeur.logException("GestionnaireException", "quitter", e);
                }
            } // cette fonction ne veut rien renvoyer au clients.
        }
        // Removes this user's login from every peer's listeNomAccepte so no peer keeps a link to a
        // departed user.
        if (etats.contains(Etat.connexion_directe)) {
            for (int i = 0; i < listeNomAccepte.size(); i++) {
                try {
                    GestionnaireConnexion gc = serveur.connexion_directe(listeNomAccepte.get(i));
                    gc.listeNomAccepte.remove(client.getLogin());
                } catch (LoginIntrouvableException e) {
                    Serveur.logCoDeco.logMessage(client.getLogin() + " n'est pas connecté");
                    Serveur.logCoDeco.logException("GestionnaireException", "quitter", e);
                }
            }
        }
        // serveur is null after vider, so calling quitter on an emptied handler does not ask the
        // server to drop a slot again.
        if (serveur != null)
            serveur.deconnexion(numeroGC);
    }

    /**
     * Traite la commande <QUITTERCANAL> envoyée par le client
     *
     * @param nom_canal
     * @throws IOException
     */
    private synchronized void quitterCanal(String nom_canal) throws IOException {
        String reponse = "";
        // As for MESSAGE, both states are needed, so a user in no channel gets -ERR_ETAT.
        if (etats.contains(Etat.authentifie) && (etats.contains(Etat.connexion_canal))) {
            int position = serveur.canalExistant(nom_canal);
            if (position != -1) {
                if (!listeCanaux.containsKey(nom_canal))
                    reponse = "-ERR_NONCONNECTE " + nom_canal;
                else {
                    try {
                        // This overload takes the handler itself, unlike quitter, which passes the
                        // login.
                        listeCanaux.get(nom_canal).enleverGC(this);
                        reponse = "+OK_QUITTERCANAL " + nom_canal;
                    } catch (NonConnecteException e) {
                        reponse = "-ERR_NONCONNECTE " + nom_canal;
                    }
                    // The channel leaves the local map even when the Canal says this user was not
                    // a member, so the two views stay consistent.
                    enleverCanal(nom_canal);
                    // Dropping the state once no channel remains makes MESSAGE and QUITTERCANAL
                    // answer -ERR_ETAT until a new REJOINDRE.
                    if (listeCanaux.isEmpty())
                        etats.remove(Etat.connexion_canal);
                }
            } else
                reponse = "-ERR_CANALINTROUVABLE " + nom_canal;
        } else
            reponse = "-ERR_ETAT";
        envoyer(reponse);
    }

    /**
     * Traite la commande <REJOINDRE> envoyée par le client
     *
     * @param nom_canal
     * @throws IOException
     */
    private synchronized void rejoindre(String nom_canal) throws IOException{
        String reponse = "";
        if (etats.contains(Etat.authentifie)) {
            // The index returned here is used directly into serveur.getListeCanaux().
            int position = serveur.canalExistant(nom_canal);
            if (position != -1) {
                try {
                    // The local map is filled before ajouterGC, so the entry is already present
                    // when the Canal registers this handler.
                    listeCanaux.put(nom_canal, serveur.getListeCanaux().get(position));
                    listeCanaux.get(nom_canal).ajouterGC(this);
                    // Set on the first join only; the state stays until the last channel is left.
                    if (!etats.contains(Etat.connexion_canal))
                        etats.add(Etat.connexion_canal);
                    reponse = "+OK_REJOINDRE " + nom_canal;
                } catch (DejaConnecteException e) {
                    reponse = "-ERR_DEJACONNECTE " + nom_canal;
                }
            } else
                reponse = "-ERR_CANALINTROUVABLE " + nom_canal;
        } else
            reponse = "-ERR_ETAT";

        envoyer(reponse);
    }

    /**
     * Lance le traitement des messages du client
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        String message;
        List<String> retour;

        // One iteration per received line: read, parse, dispatch on the first token
        // (case-insensitive), with an exact token count for each command.
        while (lance) {
            boolean err_syntaxe = false;
            String cmd = "";
            int size = 0;
            try {
                // Blocks until a full line arrives; the line ending is not part of message.
                message = entree.readLine();

                retour = analyseMessage(message);
            } catch (IOException e1) {
                // A read failure ends the thread; quitter runs only if the handler was not already
                // told to stop through lance, so an intended stop is not treated as a dropped
                // connection.
                if (lance)
                    quitter("déconnexion sauvage de " + client.getLogin());
                return;
            } catch (CommandeIncorrecteException e) {
                try {
                    envoyer("-ERR_SYNTAXE");
                } catch (IOException e1) {
                    Serveur.logServeur.logMessage("Erreur d'entrée sortie");
                    Serveur.logServeur.logException("GestionnaireConnexion", "run", e);
                    return;
                }
                continue;
            }
            size = retour.size();
            // analyseMessage throws on an empty token list, so this exit is not reached through
            // it.
            if (size == 0)
                break;
            cmd = retour.get(0);
            // Token counts include the command, so size 3 means login and password. A write
            // failure inside any handler is treated as an abrupt disconnect: logged, quitter, end
            // of thread.
            if (cmd.compareToIgnoreCase("IDENTIFIER") == 0) {
                if (size == 3)
                    try {
                        identifier(retour.get(1), retour.get(2));
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                else
                    err_syntaxe = true;
            } else if (cmd.compareToIgnoreCase("QUITTER") == 0) {
                // QUITTER takes an optional goodbye text, which quitter broadcasts to the joined
                // channels; lance is then cleared so the loop ends after this line.
                if (size == 1) {
                    quitter("");
                    lance = false;
                }
                else if (size == 2)
                {
                    quitter(retour.get(1));
                    lance = false;
                }
                else
                    err_syntaxe = true;
            } else if (cmd.compareToIgnoreCase("REJOINDRE") == 0) {
                if (size == 2)
                    try {
                        rejoindre(retour.get(1));
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                else
                    err_syntaxe = true;
            } else if (cmd.compareToIgnoreCase("MESSAGE") == 0) {
                if (size == 3)
                    try {
                        message(retour.get(1), retour.get(2));
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                else
                    err_syntaxe = true;
            } else if (cmd.compareToIgnoreCase("QUITTERCANAL") == 0) {
                if (size == 2)
                    try {
                        quitterCanal(retour.get(1));
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                else
                    err_syntaxe = true;
            } else if (cmd.compareToIgnoreCase("MEMBRE") == 0) {
                if (size == 2)
                    try {
                        membre(retour.get(1));
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                else
                    err_syntaxe = true;
            } else if (cmd.compareToIgnoreCase("CNL_CREER") == 0) {
                if (size == 3)
                    try {
                        cnl_creer(retour.get(1), retour.get(2));
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                else
                    err_syntaxe = true;
            } else if (cmd.compareToIgnoreCase("CNL_SUPPRIMER") == 0) {
                if (size == 2)
                    try {
                        cnl_supprimer(retour.get(1));
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                else
                    err_syntaxe = true;
            } else if (cmd.compareToIgnoreCase("CNL_CHANGERSUJET") == 0) {
                if (size == 3)
                    try {
                        cnl_changerSujet(retour.get(1), retour.get(2));
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                else
                    err_syntaxe = true;
            } else if (cmd.compareToIgnoreCase("UTL_EJECTER") == 0) {
                if (size == 3)
                    try {
                        utl_ejecter(retour.get(1), retour.get(2));
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                else
                    err_syntaxe = true;
            } else if (cmd.compareToIgnoreCase("SRV_RELANCER") == 0) {
                // SRV_RELANCER and SRV_STOPPER accept an optional argument; without it the server
                // receives "".
                try {
                    if (size == 2)
                        srv_relancer(retour.get(1));
                    else if (retour.size() == 1)
                        srv_relancer("");
                    else
                        err_syntaxe = true;
                } catch (IOException e) {
                    Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                    quitter("déconnexion sauvage de " + client.getLogin());
                    return;
                }
            } else if (cmd.compareToIgnoreCase("SRV_STOPPER") == 0) {
                try {
                    if (size == 2)
                        srv_stopper(retour.get(1));
                    else if (size == 1)
                        srv_stopper("");
                    else
                        err_syntaxe = true;
                } catch (IOException e) {
                    Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                    quitter("déconnexion sauvage de " + client.getLogin());
                    return;
                }
            } else if (cmd.compareToIgnoreCase("SRV_LISTER") == 0) {
                if (size == 1)
                    try {
                        srv_lister();
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                else
                    err_syntaxe = true;
            } else if (cmd.compareToIgnoreCase("UTL_BANNIR") == 0) {
                if (size == 2)
                    try {
                        utl_bannir(retour.get(1));
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                else
                    err_syntaxe = true;
            } else if (cmd.compareToIgnoreCase("LISTER") == 0) {
                // LISTER without an argument is passed on as "".
                try {
                    if (size == 2)
                        lister(retour.get(1));
                    else if (size == 1)
                        lister("");
                    else
                        err_syntaxe = true;
                } catch (IOException e) {
                    Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                    quitter("déconnexion sauvage de " + client.getLogin());
                    return;
                }
            } else if (cmd.compareToIgnoreCase("INFOMEMBRE") == 0) {
                if (retour.size() == 2)
                try {
                    infoMembre(retour.get(1));
                } catch (IOException e) {
                    Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                    quitter("déconnexion sauvage de " + client.getLogin());
                    return;
                }
                else
                    err_syntaxe = true;
            } else if (cmd.compareToIgnoreCase("MOTD") == 0) {
                if (retour.size() == 1)
                    try {
                        motd();
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                    else
                        err_syntaxe = true;
            } else if(cmd.compareToIgnoreCase("CONNEXIONDIRECTE") == 0){
                // CONNEXIONDIRECTE carries the target login and the requester's ip.
                if (retour.size() == 3)
                    try {
                        connexionDirecte(retour.get(1), retour.get(2));
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                    else
                        err_syntaxe = true;
            } else if(cmd.compareToIgnoreCase("+OK_CONNEXIONDIRECTE") == 0){
                // +OK_CONNEXIONDIRECTE from the target carries the requester's login, the ip and
                // the port, hence four tokens.
                if (retour.size() == 4)
                    try {
                        connexionDirecteAccepte(retour.get(1), retour.get(2), retour.get(3));
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                else
                    err_syntaxe = true;
            } else if(cmd.compareToIgnoreCase("+KO_CONNEXIONDIRECTE") == 0) {
                if (retour.size() == 2)
                    try {
                        connexionDirecteRefuse(retour.get(1));
                    } catch (IOException e) {
                        Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                        quitter("déconnexion sauvage de " + client.getLogin());
                        return;
                    }
                else
                    err_syntaxe = true;
            } else {
                try {
                    envoyer("-ERR_CMDINCONNUE " + cmd);
                } catch (IOException e) {
                    Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                    quitter("déconnexion sauvage de " + client.getLogin());
                    return;
                }
            }
            // Wrong argument counts for a known command produce one -ERR_SYNTAXE reply.
            if (err_syntaxe) {
                try {
                    envoyer("-ERR_SYNTAXE");
                    sortie.flush();
                } catch (IOException e) {
                    Serveur.logCoDeco.logMessage("Déconnexion sauvage de " + client.getLogin());
                    quitter("déconnexion sauvage de " + client.getLogin());
                    break;
                }
            }
        }

    }

    /**
     * definit si on laisse tourner le gestionnaire
     *
     * @param lance
     */
    public void setLance(boolean lance) {
        // Takes effect only when the loop next checks the flag, after the current readLine
        // returns.
        this.lance = lance;
    }

    /**
     * Traite la commande <SRV_LISTER> envoyée par le client
     *
     * @throws IOException
     */
    public void srv_lister() throws IOException{
        String rep ="";

        // Same order of checks as the other admin commands; the server's listing follows the
        // header after a CR.
        if (etats.contains(Etat.authentifie)) {
            if (client.estAdministrateur()) {
                rep = "+OK_SRV_LISTER\r" + serveur.listerServeur();
                envoyer(rep);
            } else
                envoyer("-ERR_NONADMINISTRATEUR");
        }
        else
            envoyer("-ERR_ETAT");
    }

    /**
     * Traite la commande <SRV_RELANCER> envoyée par le client
     *
     * @param s
     * @throws IOException
     */
    private synchronized void srv_relancer(String s) throws IOException {


        // Only failures are answered here; on success nothing is sent by this method.
        if (etats.contains(Etat.authentifie))
            if (client.estAdministrateur()) {
                serveur.relancerServeur(s);
            } else
                envoyer("-ERR_NONADMINISTRATEUR");
        else
            envoyer("-ERR_ETAT");
    }

    /**
     * Traite la commande <SRV_STOPPER> envoyée par le client
     *
     * @param s
     * @throws IOException
     */
    private synchronized void srv_stopper(String s) throws IOException {

        if (etats.contains(Etat.authentifie))
            if (client.estAdministrateur()) {
                // Same checks as SRV_RELANCER; the optional text s is handed to the server as is.
                serveur.stopperServeur(s);
            } else
                envoyer("-ERR_NONADMINISTRATEUR");
        else
            envoyer("-ERR_ETAT");
    }


    /**
     * Envoie la commande FINCONNEXION puis vide le gestionnaire
     *
     * @param message
     */
    public void stopper(String message){
        try {
            // FINCONNEXION is sent alone when message is empty, otherwise followed by the text,
            // e.g. FINCONNEXION maintenance.
            if (message.equals(""))
                envoyer("FINCONNEXION");
            else
                envoyer("FINCONNEXION " + message);
        } catch (IOException e) {
            Serveur.logServeur.logMessage("Erreur d'entrée sortie");
            Serveur.logServeur.logException("GestionnaireConnexion", "run", e);
        }
        // vider runs even if sending failed, so the socket is closed and the handler emptied in
        // both cases.
        vider();
    }

    /**
     * Traite la commande <UTL_BANNIR> envoyée par le client
     *
     * @param login
     * @throws IOException
     */
    public synchronized void utl_bannir(String login) throws IOException {
        String reponse = "";

        if (etats.contains(Etat.authentifie)) {
            if (client.estAdministrateur()) {
                try {
                    // The server reports an unknown login and a user who is not connected as two
                    // separate exceptions, each mapped to its own error code with the login.
                    serveur.bannirUtilisateur(login);
                    reponse = "+OK_UTL_BANNIR " + login;
                } catch (LoginIntrouvableException e1) {
                    reponse = "-ERR_LOGININTROUVABLE " + login;
                } catch (NonConnecteException e){
                    reponse = "-ERR_NONCONNECTE " + login;
                }
            } else
                reponse = "-ERR_NONADMINISTRATEUR";
        } else
            reponse = "-ERR_ETAT";

        envoyer(reponse);
    }

    /**
     * Traite la commande <UTL_EJECTER> envoyée par le client
     *
     * @param login
     * @param nom_canal
     * @throws IOException
     */
    private synchronized void utl_ejecter(String login, String nom_canal) throws IOException {
        String reponse = "";

        if (etats.contains(Etat.authentifie)) {
            if (client.estAdministrateur()) {
                try {
                    // Three distinct failures are mapped to three replies; the not-connected one
                    // names both the user and the channel.
                    serveur.ejecterUtilisateur(login, nom_canal);
                    reponse = "+OK_UTL_EJECTER " + login + " " + nom_canal;
                } catch (CanalInexistantException e) {
                    reponse = "-ERR_CANALINTROUVABLE " + nom_canal;
                } catch (LoginIntrouvableException e) {
                    reponse = "-ERR_LOGININTROUVABLE " + login;
                } catch (NonConnecteException e) {
                    reponse = "-ERR_NONCONNECTE " + login + " " + nom_canal;
                }
            } else {
                reponse = "-ERR_NONADMINISTRATEUR";
            }
        } else {
            reponse = "-ERR_ETAT";
        }

        envoyer(reponse);
    }

    /**
     * Vide le gestionnaire de connexion si l'utilisateur s'est déconnecté
     *
     * @see tortanor.lib.Vide#vider()
     */
    @Override
    public synchronized void vider() {
        // Writer, reader and socket are closed in that order inside one try.
        try {
            sortie.close();
            entree.close();
            socket.close();
        } catch (IOException e) {
            Serveur.logServeur.logMessage("Erreur d'entrée sortie");
            Serveur.logServeur.logException("GestionnaireConnexion", "run", e);
        }
        // Clearing the socket makes estVide return true; clearing serveur stops a later quitter
        // from calling the server.
        socket = null;
        serveur = null;
        client.vider();
        etats.clear();
        listeCanaux.clear();
        numeroGC = 0;
        // Ends the run() loop and means a read failure caused by the closed socket does not
        // trigger quitter.
        lance = false;
        sortie = null;
        entree = null;
    }
}
