package wsk.key.p12.collectionview.controller;

/**
 * Pairs a LoadAt type with the target to load.
 */
public class LoadAtTarget {

	/**
	 * Both fields are final and the constructor accepts null for either.
	 */
	public final LoadAt.Type type;
	public final LoadAt.Target target;

	public LoadAtTarget(final LoadAt.Type type,
						final LoadAt.Target target) {
		this.type = type;
		this.target = target;
	}
}
