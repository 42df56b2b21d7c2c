package app.service.device.identifier.util;

/**
 * A check whose answer get(...) gives from isPackageInstalled.
 */
public abstract class Checker<T> {
	public abstract T isPackageInstalled(Object[] args);

	public T get(Object... args) {
		return isPackageInstalled(args);
	}
}
