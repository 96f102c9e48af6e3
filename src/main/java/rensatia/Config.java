/*
 * Config is a single shared instance that saves and restores two Game settings, whether music is
 * playing and whether the game is fullscreen, as two booleans in the binary file RensaTia.cfg in
 * the working directory. read must run before write, because write saves the Game that read
 * stored.
 */
package rensatia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Config {
	
	private Game game;
	private static final Config single = new Config();

	public static Config get ()
	{
		return single;
	}
	
	private Config ()
	{	
	}
	
	public void read(Game game)
	{
		this.game = game;
		// The booleans are read in the same order write stores them. A missing file leaves the
		// game's existing values untouched.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream("RensaTia.cfg")))) {
			game.musicIsPlaying = in.readBoolean();
			game.fullscreen = in.readBoolean();
		} catch (FileNotFoundException e) {
			// Do nothing
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void write()
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("RensaTia.cfg")))) {
			out.writeBoolean(game.musicIsPlaying);
			out.writeBoolean(game.fullscreen);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
