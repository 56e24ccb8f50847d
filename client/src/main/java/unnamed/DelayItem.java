package unnamed;

/**
 * An entry of the news refresh delay box: shown as its label, worth its delay in
 * milliseconds.
 */
final class DelayItem
{
    private final String label;
    private final int delay;

    DelayItem(String label, int delay)
    {
        this.label = label;
        this.delay = delay;
    }

    final int getDelay()
    {
        return delay;
    }

    /**
     * The combo box shows toString, so this is the text the user sees.
     */
    public final String toString()
    {
        return label;
    }
}
