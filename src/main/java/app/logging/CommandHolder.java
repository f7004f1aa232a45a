package app.logging;

/**
 * What the AX system tells about one device: its bus address, AMM port, type and model, firmware,
 * the device hosting it, and a receiver's input names. A session Device holds one as its cache,
 * and a zone holds the one of the device that serves it.
 */
public final class CommandHolder {
	public int id;
	public short slaveId;
	public byte type = -1;
	public byte modelId = -1;
	public int model = -1;
	public byte revision;
	public byte major, minor, patch, beta;
	public int hostAddress;
	public String[] presetNames;
	public String pendingCommand;

	/**
	 * An AMM slave (ports 0xF1 and up); the master is 0xF0 and an amplifier has none.
	 */
	public final boolean isSecondary() {
		return slaveId > 0xF0;
	}

	/**
	 * A device inside another one, which reports the host's address.
	 */
	public final boolean isVirtual() {
		return hostAddress != 0;
	}

	/**
	 * An amplifier, whose media channels an internal device may serve.
	 */
	public final boolean isHost() {
		return model != -1 && (model & 0xFF00) == 0;
	}

	public final boolean hasChannel(int channel) {
		return channel >= 0 && channel < 26;
	}

	/**
	 * The address must match; the model only once it is known.
	 */
	public final boolean matches(int address, int model) {
		return id == address && (this.model == -1 || this.model == model);
	}
}
