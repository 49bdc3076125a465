/*
 * Unchecked error raised when the map managers are not prepared.
 */
package tw.melmemex.map.exception;

public class PrepareMapException extends RuntimeException {

    public PrepareMapException() {
        super("Prepare data fail. Please prepare all MapManagers first.");
    }
}
