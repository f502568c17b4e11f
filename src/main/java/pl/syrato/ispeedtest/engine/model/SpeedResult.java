package pl.syrato.ispeedtest.engine.model;

import java.util.Date;

/**
 * Result of performed speed test.
 */
public class SpeedResult {

	/** Date when test was taken. */
	private Date date;
	/** Download speed. */
	private float downloadSpeed;
	/** Upload speed. */
	private float uploadSpeed;
	/** Connection type: type of the active network or -1 if there was none. */
	private int connectionType;

	/**
	 * Values are kept exactly as given. connectionType is -1 when no network was active at save
	 * time.
	 */
	public SpeedResult(Date date, float downloadSpeed, float uploadSpeed, int connectionType) {
		super();
		this.date = date;
		this.downloadSpeed = downloadSpeed;
		this.uploadSpeed = uploadSpeed;
		this.connectionType = connectionType;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		// This returns the stored Date object itself, so a caller that changes it also changes
		// this result.
		return date;
	}

	/**
	 * @return the downloadSpeed
	 */
	public float getDownloadSpeed() {
		return downloadSpeed;
	}

	/**
	 * @return the uploadSpeed
	 */
	public float getUploadSpeed() {
		return uploadSpeed;
	}

	/**
	 * @return the connectionType
	 */
	public int getConnectionType() {
		return connectionType;
	}

}
