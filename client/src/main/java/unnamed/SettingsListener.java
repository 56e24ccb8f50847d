/*
 * Receives string and boolean values, each named by a key.
 */
package unnamed;

public interface SettingsListener {
    public void notifyStringValue(String key, String value);
    
    public void notifyBooleanValue(String key, boolean value);
}
