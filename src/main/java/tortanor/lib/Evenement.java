/*
 * Events passed to Canal.notifier; Canal itself sends REJOINT, PARTI and SUJETCHANGE.
 */
package tortanor.lib;

public enum Evenement
{
	EJECTE,
	PARLE,
	PARTI,
	REJOINT,
	SUJETCHANGE,
	SUPPRIME,
	BANNI
}
