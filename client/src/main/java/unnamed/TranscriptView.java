package unnamed;

/**
 * The common type of a chat's views: the compose panel and the transcript.
 */
public interface TranscriptView
{
}
