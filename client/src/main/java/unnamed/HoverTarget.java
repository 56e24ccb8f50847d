package unnamed;

/**
 * A component that shows whether the pointer is over it.
 */
interface HoverTarget
{
    /**
     * HoverAdapter calls this only with true, when the pointer enters.
     */
    void setHovered(boolean hovered);
}
