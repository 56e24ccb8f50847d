package unnamed;

/**
 * Told when background work is done: a room added (AddRoomTask) or files dropped on a list
 * (FileDropListener).
 */
interface Callback {

    /**
     * Called when the background work has finished, such as a room being added.
     */
    void onComplete();

    /** The files (java.io.File) dropped. */
    void onFilesDropped(java.util.List files);
}
