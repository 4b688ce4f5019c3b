package descriptors;

/** A descriptor of a signal of one pulse (shot): the base of the machines' descriptors. */
public abstract class PulseSignalDesc extends SignalDesc
{
	protected int pulse;

	public final int getPulse()
	{
		return pulse;
	}
}
