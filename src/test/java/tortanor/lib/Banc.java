package tortanor.lib;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Lance le vrai serveur (MainServeur, dans un autre processus) dans un dossier de target/, avec le
 * conf/serveur.conf du dépôt dont le port et les limites sont changés, suivi d'une ligne vide, et lui
 * parle en TCP. Le dossier Logs n'existe pas avant le lancement.
 */
class Banc implements AutoCloseable
{
	final Path dossier;
	final int port;
	final Process processus;

	Banc(int connexionMax, int canauxMax) throws Exception
	{
		this(connexionMax, canauxMax, "tortanor");
		attendreLancement(1);
	}

	/** Lance sans attendre, avec ce mot de passe pour la base, ou sans fichier de configuration si null */
	Banc(int connexionMax, int canauxMax, String mdpBdd) throws Exception
	{
		dossier = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "banc");
		Files.createDirectories(dossier.resolve("conf"));
		try (ServerSocket libre = new ServerSocket(0))
		{
			port = libre.getLocalPort();
		}
		String conf = Files.readString(Path.of("conf", "serveur.conf"))
			.replaceFirst("(?m)^PORT_ECOUTE=\\d+", "PORT_ECOUTE=" + port)
			.replaceFirst("(?m)^CONNEXION_MAX=\\d+", "CONNEXION_MAX=" + connexionMax)
			.replaceFirst("(?m)^CANAUX_MAX=\\d+", "CANAUX_MAX=" + canauxMax)
			.replaceFirst("(?m)^MDP_BDD=.*", "MDP_BDD=\"" + mdpBdd + "\"\n");
		if (mdpBdd != null)
			Files.writeString(dossier.resolve("conf").resolve("serveur.conf"), conf);
		processus = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "tortanor.lib.MainServeur")
			.directory(dossier.toFile()).redirectErrorStream(true)
			.redirectOutput(dossier.resolve("sortie.txt").toFile()).start();
	}

	/** Attend le n-ième « Connection bdd effective ! » (1 au démarrage, 2 après un SRV_RELANCER) */
	void attendreLancement(int n) throws Exception
	{
		while (sortie().split("Connection bdd effective !", -1).length <= n)
		{
			assertTrue("le serveur s'est arrêté : " + sortie(), processus.isAlive());
			Thread.sleep(100);
		}
	}

	String sortie() throws IOException
	{
		return Files.readString(dossier.resolve("sortie.txt"), ISO_8859_1);
	}

	/** Crée ou remet le compte actif login / secret ; droits 0 pour un administrateur */
	static void compte(String login, int droits) throws SQLException
	{
		try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/tortanor", "tortanor", "tortanor");
			PreparedStatement p = c.prepareStatement("REPLACE INTO utilisateurs (identifiant, mdp, active, droits) VALUES (?, MD5(?), '1', ?)"))
		{
			p.setString(1, login);
			p.setString(2, "secret");
			p.setInt(3, droits);
			p.executeUpdate();
		}
	}

	Client client() throws IOException
	{
		return new Client(port);
	}

	/** Un client identifié */
	Client connecte(String login) throws IOException
	{
		Client c = client();
		assertTrue(c.demander("IDENTIFIER " + login + " secret").startsWith("+OK_IDENTIFIER " + login));
		return c;
	}

	@Override
	public void close() throws Exception
	{
		processus.destroyForcibly().waitFor();
	}

	static class Client implements AutoCloseable
	{
		final Socket socket;
		private final InputStream entree;

		Client(int port) throws IOException
		{
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
			socket.setSoTimeout(5000);
			entree = new BufferedInputStream(socket.getInputStream());
		}

		void envoyer(String ligne) throws IOException
		{
			socket.getOutputStream().write((ligne + "\r\n").getBytes(UTF_8));
		}

		/** Une réponse jusqu'au CRLF, sans lui ; null quand le serveur a fermé */
		String lire() throws IOException
		{
			ByteArrayOutputStream ligne = new ByteArrayOutputStream();
			int precedent = 0, b;
			while ((b = entree.read()) != -1 && !(precedent == '\r' && b == '\n'))
			{
				ligne.write(b);
				precedent = b;
			}
			if (b == -1)
				return null;
			String s = ligne.toString(UTF_8);
			return s.substring(0, s.length() - 1);
		}

		String demander(String ligne) throws IOException
		{
			envoyer(ligne);
			return lire();
		}

		/** Lit jusqu'à la réponse donnée */
		void attendre(String reponse) throws IOException
		{
			String lu;
			while (!reponse.equals(lu = lire()))
				assertNotNull("fermée avant " + reponse, lu);
		}

		/** Rien n'arrive */
		void rien() throws IOException
		{
			socket.setSoTimeout(300);
			try
			{
				fail("reçu " + lire());
			}
			catch (SocketTimeoutException e)
			{
				socket.setSoTimeout(5000);
			}
		}

		/** Le serveur ferme la connexion, après d'éventuelles lignes */
		void fermee() throws IOException
		{
			try
			{
				while (lire() != null);
			}
			catch (SocketException e)
			{
				// fermée par une remise à zéro
			}
		}

		@Override
		public void close() throws IOException
		{
			socket.close();
		}
	}
}
