package biz.c24;

/**
 * Unchecked, because it extends IllegalArgumentException, yet parse methods still declare it.
 */
public class VersionNumberFormatException extends IllegalArgumentException {
	public VersionNumberFormatException(String msg) {
		super(msg);
	}
}
