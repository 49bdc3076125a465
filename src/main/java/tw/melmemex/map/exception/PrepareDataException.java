/*
 * Unchecked error raised when data is used before preparation has run.
 */
package tw.melmemex.map.exception;

public class PrepareDataException extends RuntimeException {

    public PrepareDataException() {
        super("Prepare data fail. Please call PerfectMap.getInstance().startPrepareForDataManager() first.");
    }
}
