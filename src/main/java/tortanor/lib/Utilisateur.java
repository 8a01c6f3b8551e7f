/*
 * Holds a user's login and administrator flag and implements Vide, where a user counts as empty
 * exactly when its login is null, whatever the flag says.
 */
package tortanor.lib;

public class Utilisateur implements Vide {

    boolean administrateur;
    private String login;

    /**
     * Leaves login null, so the new object reports empty until setLogin is called.
     */
    public Utilisateur() {
    }

    public Utilisateur(String login, boolean administrateur){
        this.login=login;
        this.administrateur=administrateur;
    }

    public boolean estAdministrateur() {
        return administrateur;
    }

    @Override
    public boolean estVide() {
        if (login==null) return true;
        return false;
    }

    public String getLogin() {
        return login;
    }

    public void setAdministrateur(boolean administrateur) {
        this.administrateur = administrateur;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    @Override
    public void vider() {
        login=null;
        administrateur=false;
    }
    
}
