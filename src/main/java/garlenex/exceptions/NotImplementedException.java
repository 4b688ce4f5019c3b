package garlenex.exceptions;

/** Thrown by a method whose behaviour is not written yet. */
public class NotImplementedException extends RuntimeException {
	public static final long serialVersionUID = 1L;

	public NotImplementedException() {
		super("Not implemented");
	}
}
