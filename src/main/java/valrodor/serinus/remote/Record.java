package valrodor.serinus.remote;

import java.io.Serializable;
import java.util.Date;

/**
 * One logged value of a parameter and the time it was logged at.
 */
public class Record implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Date time;
	private final float value;

	public Record(Date time, float value) {
		this.time = time;
		this.value = value;
	}

	public Date getTime() {
		return time;
	}

	public float getValue() {
		return value;
	}
}
