/*
 * Mutable pair of a text and a boolean flag; the flag starts false.
 */
package unnamed;

final class TextFlagHolder {
    String text;
    boolean flag = false;
    final void setText(String text) { this.text = text; }
    final String getText() { return text; }
    final void setFlag(boolean aFlag) { flag = aFlag; }
    final boolean isFlag() { return flag; }
}
