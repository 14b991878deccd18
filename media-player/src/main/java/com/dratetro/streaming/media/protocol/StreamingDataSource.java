/*
 * Gives a JMF player a list of PlayerSource objects instead of a media stream. Connect,
 * disconnect, start and stop do nothing. The list is handed out as this source's only control.
 */
package com.dratetro.streaming.media.protocol;

import com.dratetro.streaming.media.content.engine.PlayerSource;

import java.io.IOException;
import java.util.List;

import javax.media.Time;
import javax.media.protocol.DataSource;

public class StreamingDataSource extends DataSource {

	public static final String CONTENT_TYPE = "avid/streaming";

	private List<PlayerSource> sources;

	public StreamingDataSource(List<PlayerSource> sources) {
		this.sources = sources;
	}

	public void connect() throws IOException {
	}

	@Override
	public void disconnect() {
	}

	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public Object getControl(String controlType) {
		// The lookup needs the exact PlayerSource class name, but it returns the whole list. Any
		// other name gives null, and a null controlType throws NullPointerException.
		if (controlType.equals(PlayerSource.class.getName())) {
			return sources;
		}
		return null;
	}

	public Object[] getControls() {
		return new Object[] { sources };
	}

	public Time getDuration() {
		return null;
	}

	public void start() throws IOException {
	}

	public void stop() throws IOException {
	}
}
