/* Stand-in for the jjil library's checked exception (no registry serves jjil). */
package jjil.core;

public class Error extends Exception {
    public Error(String message) {
        super(message);
    }
}
