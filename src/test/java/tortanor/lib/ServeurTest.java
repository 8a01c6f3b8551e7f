/*
 * Drives the chat server's line protocol end to end: each test starts a fresh server process
 * through Banc, opens loopback clients, sends command lines and compares the exact lines that come
 * back, including notifications pushed to other members of a channel. Before every test, comptes
 * resets the alice, bob and carol accounts in the MySQL database with password "secret", and only
 * alice gets rights 0 (administrator). After each test, arreter kills the process held in the banc
 * field, so every server a test wants stopped must be stored there, as demarrer does.
 * aliceEtBobDansA builds the shared starting state, and ensemble sends bursts of interleaved
 * commands to check that replies still arrive under concurrent load. Multi-line replies arrive as
 * a single CRLF-terminated line whose parts are separated by bare CR, which is why expected
 * strings contain "\r".
 */
package tortanor.lib;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import tortanor.lib.Banc.Client;

/** Un test par commande du protocole, sur le vrai serveur et la vraie base */
public class ServeurTest
{
	/**
	 * Each Client read times out after 5 s, but ensemble may wait through thousands of reads, so
	 * this cap bounds the whole test, including a server that never answers.
	 */
	@Rule
	public Timeout limite = Timeout.seconds(60);
	/**
	 * Kept in a field so that arreter can kill the server even when an assertion fails halfway;
	 * tests that call a Banc constructor directly assign it here themselves.
	 */
	private Banc banc;

	/**
	 * REPLACE INTO rewrites each row with active '1', so an account that an earlier test left
	 * unable to log in, such as bob after bannir, is usable again.
	 */
	@Before
	public void comptes() throws Exception
	{
		Banc.compte("alice", 0);
		// Rights 1 come back from the server as nonadmin, as the identifier test shows.
		Banc.compte("bob", 1);
		Banc.compte("carol", 1);
	}

	@After
	public void arreter() throws Exception
	{
		// JUnit builds a new instance per test, so this is null only when the test failed before
		// any server was started.
		if (banc != null)
			banc.close();
	}

	private Banc demarrer(int connexionMax, int canauxMax) throws Exception
	{
		// The two-argument constructor blocks until the first "Connection bdd effective !" appears
		// in the output, so clients can connect as soon as this returns.
		banc = new Banc(connexionMax, canauxMax);
		return banc;
	}

	/** Chaque client envoie 1000 fois sa commande, tous ensemble, puis attend ses 1000 réponses */
	private static void ensemble(Client[] clients, String[] commandes, String[] reponses) throws Exception
	{
		// Every command is written before any reply is read, so the server handles traffic from
		// all clients at once while the replies pile up in the socket buffers; a command string
		// holding "\r\n" counts as two protocol lines.
		for (int i = 0; i < 1000; i++)
			for (int j = 0; j < clients.length; j++)
				clients[j].envoyer(commandes[j]);
		// attendre skips any line that is not the expected one, such as notifications caused by
		// the other clients, so each client must see its expected reply once per command it sent,
		// 1000 times in all.
		for (int i = 0; i < 1000; i++)
			for (int j = 0; j < clients.length; j++)
				clients[j].attendre(reponses[j]);
	}

	/** alice (administratrice) et bob dans #a */
	private Client[] aliceEtBobDansA() throws Exception
	{
		Client a = demarrer(10, 10).connecte("alice");
		Client b = banc.connecte("bob");
		assertEquals("+OK_CNL_CREER #a \"le sujet\"", a.demander("CNL_CREER #a \"le sujet\""));
		// The server broadcasts the join to the whole channel, the joiner included, before the
		// +OK, so the first line alice reads is her own notification.
		assertEquals("NOTIFIER #a REJOINT alice", a.demander("REJOINDRE #a"));
		assertEquals("+OK_REJOINDRE #a", a.lire());
		assertEquals("NOTIFIER #a REJOINT bob", b.demander("REJOINDRE #a"));
		assertEquals("+OK_REJOINDRE #a", b.lire());
		// Reading the notification that was queued for alice leaves both clients with no pending
		// input for the caller.
		assertEquals("NOTIFIER #a REJOINT bob", a.lire());
		return new Client[] { a, b };
	}

	@Test
	public void demarrageJournalEtBase() throws Exception
	{
		demarrer(10, 10);
		String date = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		// The log file under Logs, a folder that exists only once the server has run, is named
		// after today's date as two-digit day, two-digit month and four-digit year.
		assertTrue(Files.readString(banc.dossier.resolve("Logs").resolve(date + ".Serveur.log"), ISO_8859_1).contains("Connection bdd effective !"));
		// Before identification, LISTER is refused with a state error.
		assertEquals("-ERR_ETAT", banc.client().demander("LISTER"));
	}

	@Test
	public void demarrageSansBaseOuSansConfiguration() throws Exception
	{
		// The wrong database password makes the connection fail; this constructor does not wait
		// for launch, so waitFor checks that the process exits by itself within 20 s.
		banc = new Banc(10, 10, "faux");
		assertTrue(banc.processus.waitFor(20, TimeUnit.SECONDS));
		assertTrue(banc.sortie().contains("Connection bdd echou"));
		// A null password writes no conf/serveur.conf, so the server must stop before it ever
		// announces its launch.
		banc = new Banc(10, 10, null);
		assertTrue(banc.processus.waitFor(20, TimeUnit.SECONDS));
		assertTrue(banc.sortie().contains("Le fichier de configuration est introuvable."));
		assertFalse(banc.sortie().contains("Lancement du serveur"));
	}

	@Test
	public void identifier() throws Exception
	{
		Client a = demarrer(10, 10).client();
		Client b = banc.client();
		// A wrong password and an unknown login both get the same error.
		assertEquals("-ERR_ECHECIDENT", a.demander("IDENTIFIER alice faux"));
		assertEquals("-ERR_ECHECIDENT", a.demander("IDENTIFIER zoe secret"));
		assertEquals("+OK_IDENTIFIER alice admin", a.demander("IDENTIFIER alice secret"));
		// A second IDENTIFIER on an identified connection is a state error, and the same login on
		// another connection fails identification.
		assertEquals("-ERR_ETAT", a.demander("IDENTIFIER alice secret"));
		assertEquals("-ERR_ECHECIDENT", b.demander("IDENTIFIER alice secret"));
		assertEquals("+OK_IDENTIFIER bob nonadmin", b.demander("IDENTIFIER bob secret"));
	}

	@Test
	public void lister() throws Exception
	{
		Client a = demarrer(10, 10).connecte("alice");
		a.demander("CNL_CREER #a \"un sujet\"");
		a.demander("CNL_CREER #b autre");
		// Each channel comes back with its topic quoted and its member count; the unquoted topic
		// autre is returned quoted.
		assertEquals("+OK_LISTER\r#a \"un sujet\" 0\r#b \"autre\" 0", a.demander("LISTER"));
		assertEquals("+OK_LISTER\r#b \"autre\" 0", a.demander("LISTER #b"));
		assertEquals("-ERR_CANALINTROUVABLE #x", a.demander("LISTER #x"));
	}

	@Test
	public void rejoindre() throws Exception
	{
		Client b = aliceEtBobDansA()[1];
		assertEquals("-ERR_DEJACONNECTE #a", b.demander("REJOINDRE #a"));
		assertEquals("-ERR_CANALINTROUVABLE #x", b.demander("REJOINDRE #x"));
	}

	@Test
	public void message() throws Exception
	{
		Client[] ab = aliceEtBobDansA();
		assertEquals("NOTIFIER #a PARLE bob \"salut à tous\"", ab[1].demander("MESSAGE #a \"salut à tous\""));
		assertEquals("+OK_MESSAGE #a", ab[1].lire());
		assertEquals("NOTIFIER #a PARLE bob \"salut à tous\"", ab[0].lire());
		Client c = banc.connecte("carol");
		// carol is in no channel, which gives a state error; once she has joined #b the same
		// command gives -ERR_NONCONNECTE for #a.
		assertEquals("-ERR_ETAT", c.demander("MESSAGE #a x"));
		ab[0].demander("CNL_CREER #b b");
		c.demander("REJOINDRE #b");
		// demander returned carol's join notification; this reads the +OK_REJOINDRE that follows
		// it.
		c.lire();
		assertEquals("-ERR_NONCONNECTE #a", c.demander("MESSAGE #a x"));
		// alice et bob parlent en même temps pendant que carol entre dans #a et en sort
		ensemble(new Client[] { ab[0], ab[1], c }, new String[] { "MESSAGE #a a", "MESSAGE #a b", "REJOINDRE #a\r\nQUITTERCANAL #a" },
				new String[] { "+OK_MESSAGE #a", "+OK_MESSAGE #a", "+OK_QUITTERCANAL #a" });
	}

	@Test
	public void quitterCanal() throws Exception
	{
		Client[] ab = aliceEtBobDansA();
		assertEquals("+OK_QUITTERCANAL #a", ab[1].demander("QUITTERCANAL #a"));
		assertEquals("NOTIFIER #a PARTI bob", ab[0].lire());
		// bob is now in no channel, so leaving again is a state error, not a channel error.
		assertEquals("-ERR_ETAT", ab[1].demander("QUITTERCANAL #a"));
		assertEquals("+OK_MEMBRE #a\ralice", ab[0].demander("MEMBRE #a"));
	}

	@Test
	public void membre() throws Exception
	{
		Client[] ab = aliceEtBobDansA();
		Client a = ab[0];
		// Members are not in a fixed order, so the names are compared as a set.
		String[] reponse = a.demander("MEMBRE #a").split("\r");
		assertEquals("+OK_MEMBRE #a", reponse[0]);
		assertEquals(new HashSet<>(Arrays.asList("alice", "bob")), new HashSet<>(Arrays.asList(reponse[1].split(" "))));
		Client c = banc.connecte("carol");
		// carol, who is not in #a, may still ask for its members and gets the same reply.
		assertEquals(String.join("\r", reponse), c.demander("MEMBRE #a"));
		assertEquals("-ERR_CANALINTROUVABLE #x", a.demander("MEMBRE #x"));
		// carol liste #a pendant que alice et bob en sortent et y reviennent
		ensemble(new Client[] { c, a, ab[1] }, new String[] { "MEMBRE #a\r\nLISTER #x", "QUITTERCANAL #a\r\nREJOINDRE #a", "QUITTERCANAL #a\r\nREJOINDRE #a" },
				new String[] { "-ERR_CANALINTROUVABLE #x", "+OK_REJOINDRE #a", "+OK_REJOINDRE #a" });
	}

	@Test
	public void infoMembre() throws Exception
	{
		Client a = aliceEtBobDansA()[0];
		// The reply lists the channels bob belongs to after a CR.
		assertEquals("+OK_INFOMEMBRE bob\r#a", a.demander("INFOMEMBRE bob"));
		assertEquals("-ERR_LOGININTROUVABLE zoe", a.demander("INFOMEMBRE zoe"));
		ensemble(new Client[] { a, banc.connecte("carol") }, new String[] { "INFOMEMBRE zoe", "INFOMEMBRE zoe" },
				new String[] { "-ERR_LOGININTROUVABLE zoe", "-ERR_LOGININTROUVABLE zoe" });
	}

	@Test
	public void motd() throws Exception
	{
		Client a = aliceEtBobDansA()[0];
		String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		String motd = a.demander("MOTD");
		// \S* accepts any server name; the counts must be 1 channel and 2 connected users.
		assertTrue(motd, motd.matches("\\+OK_MOTD \"Bienvenue sur \\S*, nous sommes le " + date + "\\. Il y a 1 canaux et 2 utilisateurs connectés\\.\""));
	}

	@Test
	public void quitter() throws Exception
	{
		Client[] ab = aliceEtBobDansA();
		// The QUITTER text is relayed as a PARLE in bob's channel before PARTI, then the server
		// closes bob's socket.
		ab[1].envoyer("QUITTER \"au revoir\"");
		assertEquals("NOTIFIER #a PARLE bob \"au revoir\"", ab[0].lire());
		assertEquals("NOTIFIER #a PARTI bob", ab[0].lire());
		ab[1].fermee();
		assertEquals("+OK_MEMBRE #a\ralice", ab[0].demander("MEMBRE #a"));
	}

	@Test
	public void creerCanal() throws Exception
	{
		// canauxMax 2 lets exactly two channels exist, so the third creation fails.
		Client a = demarrer(10, 2).connecte("alice");
		assertEquals("-ERR_NONADMINISTRATEUR", banc.connecte("bob").demander("CNL_CREER #a sujet"));
		assertEquals("+OK_CNL_CREER #a \"sujet\"", a.demander("CNL_CREER #a sujet"));
		assertEquals("-ERR_CANALEXISTANT", a.demander("CNL_CREER #a sujet"));
		assertEquals("+OK_CNL_CREER #b \"sujet\"", a.demander("CNL_CREER #b sujet"));
		assertEquals("-ERR_NBCANAUXMAX", a.demander("CNL_CREER #c sujet"));
	}

	@Test
	public void supprimerCanal() throws Exception
	{
		Client[] ab = aliceEtBobDansA();
		assertEquals("NOTIFIER #a SUPPRIME", ab[0].demander("CNL_SUPPRIMER #a"));
		assertEquals("+OK_CNL_SUPPRIMER #a", ab[0].lire());
		assertEquals("NOTIFIER #a SUPPRIME", ab[1].lire());
		// An empty list still keeps the CR after the header.
		assertEquals("+OK_LISTER\r", ab[0].demander("LISTER"));
		assertEquals("-ERR_CANALINTROUVABLE #a", ab[0].demander("CNL_SUPPRIMER #a"));
	}

	@Test
	public void creerApresSuppression() throws Exception
	{
		Client a = demarrer(10, 2).connecte("alice");
		a.demander("CNL_CREER #a s");
		a.demander("CNL_CREER #b s");
		assertEquals("+OK_CNL_SUPPRIMER #a", a.demander("CNL_SUPPRIMER #a"));
		// Deleting #a frees a slot, and LISTER shows #c first, in the place #a held, while the
		// limit of 2 is still enforced for #d.
		assertEquals("+OK_CNL_CREER #c \"s\"", a.demander("CNL_CREER #c s"));
		assertEquals("+OK_LISTER\r#c \"s\" 0\r#b \"s\" 0", a.demander("LISTER"));
		assertEquals("-ERR_NBCANAUXMAX", a.demander("CNL_CREER #d s"));
	}

	@Test
	public void changerSujet() throws Exception
	{
		Client[] ab = aliceEtBobDansA();
		assertEquals("NOTIFIER #a SUJETCHANGE \"nouveau sujet\"", ab[0].demander("CNL_CHANGERSUJET #a \"nouveau sujet\""));
		assertEquals("+OK_CNL_CHANGERSUJET #a \"nouveau sujet\"", ab[0].lire());
		assertEquals("NOTIFIER #a SUJETCHANGE \"nouveau sujet\"", ab[1].lire());
		// The count 2 is the number of members in #a.
		assertEquals("+OK_LISTER\r#a \"nouveau sujet\" 2", ab[1].demander("LISTER #a"));
		assertEquals("-ERR_CANALINTROUVABLE #x", ab[0].demander("CNL_CHANGERSUJET #x y"));
		assertEquals("-ERR_NONADMINISTRATEUR", ab[1].demander("CNL_CHANGERSUJET #a y"));
	}

	@Test
	public void ejecter() throws Exception
	{
		Client[] ab = aliceEtBobDansA();
		assertEquals("-ERR_NONADMINISTRATEUR", ab[1].demander("UTL_EJECTER alice #a"));
		assertEquals("NOTIFIER #a EJECTE bob", ab[0].demander("UTL_EJECTER bob #a"));
		assertEquals("+OK_UTL_EJECTER bob #a", ab[0].lire());
		assertEquals("NOTIFIER #a EJECTE bob", ab[1].lire());
		assertEquals("+OK_MEMBRE #a\ralice", ab[0].demander("MEMBRE #a"));
		// After ejection bob's channel list is empty, leaving only the trailing CR.
		assertEquals("+OK_INFOMEMBRE bob\r", ab[0].demander("INFOMEMBRE bob"));
		assertEquals("-ERR_LOGININTROUVABLE zoe", ab[0].demander("UTL_EJECTER zoe #a"));
		assertEquals("-ERR_CANALINTROUVABLE #x", ab[0].demander("UTL_EJECTER bob #x"));
	}

	@Test
	public void listerServeur() throws Exception
	{
		Client a = demarrer(10, 10).connecte("alice");
		Client b = banc.connecte("bob");
		String ip = InetAddress.getLoopbackAddress().getHostAddress();
		// Each user is listed with the address of its loopback connection, here in login order.
		assertEquals("+OK_SRV_LISTER\ralice " + ip + "\rbob " + ip, a.demander("SRV_LISTER"));
		assertEquals("-ERR_NONADMINISTRATEUR", b.demander("SRV_LISTER"));
		Banc.compte("dave", 0);
		Client d = banc.connecte("dave");
		String liste = a.demander("SRV_LISTER");
		// The expected list is taken once with dave connected, so every concurrent SRV_LISTER must
		// return the same three users.
		ensemble(new Client[] { a, d }, new String[] { "SRV_LISTER", "SRV_LISTER" }, new String[] { liste, liste });
	}

	@Test
	public void connexionDirecteAcceptee() throws Exception
	{
		Client a = demarrer(10, 10).connecte("alice");
		Client b = banc.connecte("bob");
		// The requester gets an empty line at once, and bob receives the request with alice's
		// login.
		assertEquals("", a.demander("CONNEXIONDIRECTE bob 127.0.0.1"));
		assertEquals("CONNEXIONDIRECTE alice 127.0.0.1", b.lire());
		// bob's acceptance adds a port, 4000 here, and alice receives the address and port without
		// bob's login.
		assertEquals("", b.demander("+OK_CONNEXIONDIRECTE alice 127.0.0.1 4000"));
		assertEquals("+OK_CONNEXIONDIRECTE 127.0.0.1 4000", a.lire());
		assertEquals("-ERR_LOGININTROUVABLE zoe", a.demander("CONNEXIONDIRECTE zoe 127.0.0.1"));
	}

	@Test
	public void connexionDirecteRefusee() throws Exception
	{
		Client a = demarrer(10, 10).connecte("alice");
		Client c = banc.connecte("carol");
		a.demander("CONNEXIONDIRECTE carol 127.0.0.1");
		assertEquals("CONNEXIONDIRECTE alice 127.0.0.1", c.lire());
		assertEquals("", c.demander("+KO_CONNEXIONDIRECTE alice"));
		// The refusal reaches alice with the refuser's login, and a new request to carol still
		// goes through.
		assertEquals("+KO_CONNEXIONDIRECTE carol", a.lire());
		a.demander("CONNEXIONDIRECTE carol 127.0.0.1");
		assertEquals("CONNEXIONDIRECTE alice 127.0.0.1", c.lire());
	}

	@Test
	public void erreursDeProtocole() throws Exception
	{
		Client a = demarrer(10, 10).client();
		assertEquals("-ERR_ETAT", a.demander("MEMBRE #a"));
		assertEquals("-ERR_CMDINCONNUE BONJOUR", a.demander("BONJOUR"));
		// An unclosed quote, an empty line, a missing password and an extra argument are all
		// syntax errors.
		assertEquals("-ERR_SYNTAXE", a.demander("MESSAGE #a \"x"));
		assertEquals("-ERR_SYNTAXE", a.demander(""));
		assertEquals("-ERR_SYNTAXE", a.demander("IDENTIFIER alice"));
		assertEquals("-ERR_SYNTAXE", a.demander("LISTER #a #b"));
		a.demander("IDENTIFIER alice secret");
		// Once identified, sending to a channel not joined is still a state error.
		assertEquals("-ERR_ETAT", a.demander("MESSAGE #a x"));
	}

	@Test
	public void stopperAvecUnePlaceLibre() throws Exception
	{
		Client a = demarrer(10, 10).connecte("alice");
		Client b = banc.connecte("bob");
		Client c = banc.connecte("carol");
		assertEquals("-ERR_NONADMINISTRATEUR", b.demander("SRV_STOPPER"));
		// bob leaves first so that one of the three places is free when the server is stopped.
		b.envoyer("QUITTER");
		b.fermee();
		// SRV_STOPPER sends FINCONNEXION with its reason to every client, the administrator
		// included, then the process must exit on its own.
		assertEquals("FINCONNEXION bye", a.demander("SRV_STOPPER bye"));
		assertEquals("FINCONNEXION bye", c.lire());
		c.fermee();
		assertTrue(banc.processus.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	public void relancer() throws Exception
	{
		Client[] ab = aliceEtBobDansA();
		assertEquals("-ERR_NONADMINISTRATEUR", ab[1].demander("SRV_RELANCER"));
		assertEquals("FINCONNEXION maintenance", ab[0].demander("SRV_RELANCER maintenance"));
		assertEquals("FINCONNEXION maintenance", ab[1].lire());
		ab[0].fermee();
		ab[1].fermee();
		// Relaunching happens inside the same process, so the second "Connection bdd effective !"
		// in the same output marks that it is ready.
		banc.attendreLancement(2);
		Client a = banc.connecte("alice");
		Client b = banc.connecte("bob");
		// Channels do not survive a relaunch.
		assertEquals("+OK_LISTER\r", a.demander("LISTER"));
		a.demander("CNL_CREER #a sujet");
		b.demander("REJOINDRE #a");
		b.lire();
		assertEquals("NOTIFIER #a PARLE bob \"encore\"", b.demander("MESSAGE #a encore"));
		// Lines minus the header give 2 users, so the connections from before the relaunch are
		// gone.
		assertEquals(2, a.demander("SRV_LISTER").split("\r").length - 1);
	}

	/** Un client qui ferme son envoi sans QUITTER, puis un qui ne dit rien et ferme */
	@Test
	public void deconnexionSauvage() throws Exception
	{
		Client[] ab = aliceEtBobDansA();
		assertEquals("NOTIFIER #a PARLE bob \"once\"", ab[1].demander("MESSAGE #a once"));
		// Half-closing makes the server read end of stream on bob's connection without any
		// QUITTER.
		ab[1].socket.shutdownOutput();
		assertEquals("NOTIFIER #a PARLE bob \"once\"", ab[0].lire());
		assertEquals("NOTIFIER #a PARLE bob \"déconnexion sauvage de bob\"", ab[0].lire());
		assertEquals("NOTIFIER #a PARTI bob", ab[0].lire());
		// rien checks that no further line arrives within 300 ms.
		ab[0].rien();
		assertEquals("+OK_MEMBRE #a\ralice", ab[0].demander("MEMBRE #a"));
		assertEquals(1, ab[0].demander("SRV_LISTER").split("\r").length - 1);
		// A connection that closes without identifying; the sleep gives the server time to notice
		// before MOTD counts only alice.
		banc.client().close();
		Thread.sleep(500);
		assertTrue(ab[0].demander("MOTD").contains(" et 1 utilisateurs "));
		assertEquals("NOTIFIER #a PARLE alice \"x\"", ab[0].demander("MESSAGE #a x"));
	}

	@Test
	public void deconnexionParRemiseAZero() throws Exception
	{
		Client[] ab = aliceEtBobDansA();
		Client c = banc.connecte("carol");
		c.demander("REJOINDRE #a");
		ab[0].attendre("NOTIFIER #a REJOINT carol");
		ab[1].attendre("NOTIFIER #a REJOINT carol");
		// carol leaves this command's replies unread, so her socket still holds incoming data when
		// it is reset.
		c.envoyer("MESSAGE #a \"non lu\"");
		ab[0].attendre("NOTIFIER #a PARLE carol \"non lu\"");
		// A linger of 0 makes close send a reset instead of a normal end of stream.
		c.socket.setSoLinger(true, 0);
		c.close();
		assertEquals("NOTIFIER #a PARLE carol \"déconnexion sauvage de carol\"", ab[0].lire());
		assertEquals("NOTIFIER #a PARTI carol", ab[0].lire());
		ab[1].attendre("NOTIFIER #a PARTI carol");
		assertEquals("NOTIFIER #a PARLE bob \"x\"", ab[1].demander("MESSAGE #a x"));
		assertEquals("NOTIFIER #a PARLE bob \"x\"", ab[0].lire());
	}

	@Test
	public void limiteDeConnexions() throws Exception
	{
		// With connexionMax 2 the third connection gets FINCONNEXION unprompted, and the refusal
		// is written to the server output.
		demarrer(2, 10).connecte("alice");
		Client b = banc.connecte("bob");
		Client c = banc.client();
		assertEquals("FINCONNEXION Trop de connectés, réessayez plus tard", c.lire());
		c.fermee();
		assertTrue(banc.sortie().contains(" cause d'un trop grand nombre de connect"));
		// Once bob has gone, a new connection is accepted and connecte must succeed.
		b.envoyer("QUITTER");
		b.fermee();
		banc.connecte("carol");
	}

	@Test
	public void bannir() throws Exception
	{
		Banc.compte("dave", 1);
		Client[] ab = aliceEtBobDansA();
		Client c = banc.connecte("carol");
		Client d = banc.connecte("dave");
		ab[0].demander("CNL_CREER #b sujet");
		c.demander("REJOINDRE #a");
		c.attendre("+OK_REJOINDRE #a");
		c.demander("REJOINDRE #b");
		c.attendre("+OK_REJOINDRE #b");
		ab[1].demander("REJOINDRE #b");
		c.attendre("NOTIFIER #b REJOINT bob");
		assertEquals("-ERR_NONADMINISTRATEUR", c.demander("UTL_BANNIR bob"));
		// alice is only in #a, so she sees just that ban notification; carol is in both channels
		// and sees both.
		ab[0].envoyer("UTL_BANNIR bob");
		ab[0].attendre("NOTIFIER #a BANNI bob");
		assertEquals("+OK_UTL_BANNIR bob", ab[0].lire());
		c.attendre("NOTIFIER #a BANNI bob");
		c.attendre("NOTIFIER #b BANNI bob");
		// The banned user gets FINCONNEXION and is then disconnected.
		ab[1].attendre("FINCONNEXION Vous avez été banni");
		ab[1].fermee();
		assertEquals("+OK_MEMBRE #b\rcarol", c.demander("MEMBRE #b"));
		assertEquals("NOTIFIER #a PARLE alice \"x\"", ab[0].demander("MESSAGE #a x"));
		assertEquals("+OK_MESSAGE #a", ab[0].lire());
		// dave is in no channel, so only the +OK comes back; MOTD then counts alice and carol.
		assertEquals("+OK_UTL_BANNIR dave", ab[0].demander("UTL_BANNIR dave"));
		d.attendre("FINCONNEXION Vous avez été banni");
		assertTrue(ab[0].demander("MOTD").contains(" et 2 utilisateurs "));
		assertEquals("-ERR_LOGININTROUVABLE zoe", ab[0].demander("UTL_BANNIR zoe"));
		// The ban outlasts the connection: a new login as bob fails.
		assertEquals("-ERR_ECHECIDENT", banc.client().demander("IDENTIFIER bob secret"));
	}
}
