/*
 * Declares how an object reports being empty and resets itself to that state.
 */
package tortanor.lib;

public interface Vide {

    public boolean estVide();

    public void vider();

}
