/*
 * Enum of four connection states, declared as plain constants with no fields or methods.
 */
package tortanor.lib;

public enum Etat
{
	authentifie,
	connexion_canal,
	connexion_directe,
	non_authentifie
}
