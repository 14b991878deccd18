/*
 * Base for UI pieces that follow a MediaPlayer: the constructor registers the object as the
 * player's controller listener, and dispose unregisters it and clears the player, after which
 * getPlayer returns null and further dispose calls do nothing.
 */
package net.lorrerel.GUI.media.controller;

import java.awt.Component;

import javax.media.ControllerAdapter;
import javax.media.bean.playerbean.MediaPlayer;

public abstract class ControllerComponent extends ControllerAdapter
{
  private MediaPlayer player;

  public ControllerComponent(MediaPlayer player)
  {
    this.player = player;
    player.addControllerListener(this);
  }

  public MediaPlayer getPlayer()
  {
    return this.player;
  }

  public abstract Component getComponent();

  public void dispose()
  {
    if (this.player != null)
    {
      this.player.removeControllerListener(this);
    }
    this.player = null;
  }
}
