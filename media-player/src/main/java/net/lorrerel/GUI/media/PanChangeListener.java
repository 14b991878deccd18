package net.lorrerel.GUI.media;

/**
 * Implemented by objects that follow pan changes of a MultiTrackGainControl.
 */
public interface PanChangeListener {

	/**
	 * Called when a pan change event occurs.
	 * @param evt The object encapsulating information about the event.
	 */
	void panChange (PanChangeEvent evt);

}
