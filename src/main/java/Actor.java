import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's music: one MIDI player per track; a device without sound plays nothing.
public class Actor {
	private final Vector players = new Vector();
	private Player playing;

	// Returns the track's number, or -1 when it cannot be played here.
	public int loadSound(String path) {
		try {
			Player player = Manager.createPlayer(GraphicsUtil.openResource(path), "audio/midi");
			player.realize();
			player.prefetch();
			players.addElement(player);
			return players.size() - 1;
		} catch (Exception e) {
			return -1;
		}
	}

	// Mode 0 loops the track, any other mode plays it once.
	public void play(int id, int mode) {
		stop();
		if (id < 0 || id >= players.size())
			return;
		try {
			playing = (Player) players.elementAt(id);
			playing.setLoopCount(mode == 0 ? -1 : 1);
			playing.setMediaTime(0);
			playing.start();
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			if (playing != null)
				playing.stop();
		} catch (Exception e) {
		}
		playing = null;
	}
}
