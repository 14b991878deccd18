/*
 * A JMF DataSource that holds a PlayerSource and a MediaLocator but opens no stream: connect,
 * disconnect, start and stop do nothing. Callers reach the player only by passing PlayerSource's
 * fully qualified class name to getControl.
 */
package net.lorrerel.GUI.media.qt.media.protocol.file;

import com.dratetro.streaming.media.content.engine.PlayerSource;

import javax.media.MediaLocator;
import javax.media.protocol.DataSource;

public class QuickTimeDataSource extends DataSource
{
	private MediaLocator locator;
	private PlayerSource videoSource;
	
	public QuickTimeDataSource( PlayerSource source, MediaLocator locator )
	{
		this.videoSource = source;
		this.locator = locator;
	}
	
	@Override
	public void connect() throws java.io.IOException
	{
	}
	
	@Override
	public void disconnect()
	{
	}
	
	public void start() throws java.io.IOException
	{
	}
	
	public void stop() throws java.io.IOException
	{
	
	}
	
	// Exposes the underlying player source when asked for by its class name
	public java.lang.Object getControl(java.lang.String controlType)
    {
        // The match is exact against the fully qualified name, so any other string returns null,
        // and a null argument throws NullPointerException.
        if(controlType.equals(PlayerSource.class.getName()))
        {
                return videoSource;
        }
        return null;
    }
	
	public java.lang.Object[] getControls()
    {
            return new Object[0];
    }
	public javax.media.Time getDuration()
	{
			return null;
	}
    public MediaLocator getLocator()
    {
            return locator;
    }

    public String getContentType()
    {
            // The type is fixed and never read from the locator.
            return "video/quicktime";
    }
}
