import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

// The record store: the ten best (name, score) entries, highest first, then the byte that
// GameScene.saveSelection writes.
public class Backdrop {
	private static final String STORE_NAME = "scores";
	private final String[] names = new String[10];
	private final int[] scores = new int[10];
	private int size;

	// Reads the store; false when it is new or cannot be read.
	public boolean load() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				if (store.getNumRecords() == 0)
					return false;
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				size = in.readByte();
				for (int i = 0; i < size; i++) {
					names[i] = in.readUTF();
					scores[i] = in.readInt();
				}
				GameScene.loadSelection(in);
				return true;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return false;
		}
	}

	public void clearScores() {
		size = 0;
	}

	// Puts the entry in its place; one below the tenth is dropped.
	public void addScore(String name, int score) {
		int rank = size;
		while (rank > 0 && scores[rank - 1] < score)
			rank--;
		if (rank >= names.length)
			return;
		size = Math.min(size + 1, names.length);
		for (int i = size - 1; i > rank; i--) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}
		names[rank] = name;
		scores[rank] = score;
	}

	public void commitScores() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(size);
			for (int i = 0; i < size; i++) {
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
			}
			GameScene.saveSelection(out);
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() == 0)
				store.addRecord(record, 0, record.length);
			else
				store.setRecord(1, record, 0, record.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// Rank 1 is the best; 0 where the table has no such entry.
	public int getScore(int rank) {
		return rank <= size ? scores[rank - 1] : 0;
	}

	public String getName(int rank) {
		return rank <= size ? names[rank - 1] : "";
	}
}
